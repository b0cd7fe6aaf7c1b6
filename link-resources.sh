#!/bin/bash
# Run by the build: unpacks each AAR into a folder of its own, links the app's resources with those of every unpacked AAR using Debian's aapt
# (R for the app and each library package, and the resource table that Robolectric loads), and puts
# each AAR's classes into target/classes.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
args=()
for aar in $t/aar-files/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$OLDPWD/$aar")
done
pkgs=()
for d in $t/aars/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    [ -d "$d/assets" ] && args+=(-A "$d/assets")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && (cd $t/classes && jar xf "../../$jar")
    done
done
rm -rf $t/classes/META-INF
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorrelix.kriyo
EOF
