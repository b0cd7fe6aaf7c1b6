/*
 * Callback that hands over the attachment whose delete was tapped.
 */
package com.lorrelix.kriyo.interfaces;

import com.lorrelix.kriyo.models.AttachModel;

public interface AttachmentsDeleteListener {
    void onDelete(AttachModel model);
}
