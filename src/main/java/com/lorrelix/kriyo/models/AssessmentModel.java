/*
 * Holds assessment data, here only the nested SubSubjects type: a pair of a sub-subject's name and
 * value, each set in the constructor and read through a getter.
 */
package com.lorrelix.kriyo.models;

public class AssessmentModel {

    public static class SubSubjects {
        private String subSubjectName;
        private String subSubjectValue;

        public SubSubjects(String subSubjectName, String subSubjectValue) {
            this.subSubjectName = subSubjectName;
            this.subSubjectValue = subSubjectValue;
        }

        public String getSubSubjectName() {
            return subSubjectName;
        }

        public String getSubSubjectValue() {
            return subSubjectValue;
        }
    }
}
