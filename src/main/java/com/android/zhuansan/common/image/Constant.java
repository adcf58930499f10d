/*
 * Request codes that route activity results in ImageUploadManager, plus the action it broadcasts
 * on each result.
 */
package com.android.zhuansan.common.image;

/**
 * Global constants
 */
public class Constant {

    public static final int COMMON_PICKED_IMAGE = 1;//调起相册
    public static final int COMMON_CROP_IMAGE = 2;//裁剪
    public static final int COMMON_READ_PERMISSIONS = 100; //申请读取权限

    public static final String ACTION_FINISH = "com.android.zhuansan.common.ACTION_FINISH";

}
