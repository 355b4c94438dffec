/*
 * The role values 1, 2, 8 and 16 are distinct powers of two, so they can be combined as bit flags.
 */
package com.vellario.dreamtree.app;

/**
 * 角色常量
 */
public class Role {
	public static final int PARENT = 1;
	public static final int TEACHER = 2;
	public static final int HEADMASTER = 8;
    public static final int DOCTOR = 16;
}
