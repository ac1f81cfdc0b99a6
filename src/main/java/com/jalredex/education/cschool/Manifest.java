/*
 * Holds three permission name strings as public constants in a nested permission class, so code
 * can refer to them by field.
 */
package com.jalredex.education.cschool;

/**
 * 权限定义
 */

public final class Manifest {
    public static final class permission {
        public static final String MESSAGE = "com.jalredex.education.cschool.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.jalredex.education.cschool.permission.MIPUSH_RECEIVE";
        public static final String C2D_MESSAGE = "com.jalredex.education.cschool.permission.C2D_MESSAGE";
    }
}
