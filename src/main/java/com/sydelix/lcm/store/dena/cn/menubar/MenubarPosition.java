package com.sydelix.lcm.store.dena.cn.menubar;

/**
 * 浮动菜单的位置：四个角用于显示时的初始位置，左、右为图标停靠的一侧
 */
public enum MenubarPosition {
    /** 左上角 */
    MENUBR_POSTION_LEFT_TOP,
    /** 左下角 */
    MENUBR_POSTION_LEFT_BOTTOM,
    /** 右上角 */
    MENUBR_POSTION_RIGTH_TOP,
    /** 右下角 */
    MENUBR_POSTION_RIGHT_BOTTOM,
    /** 停靠在左侧 */
    MENUBAR_POSITION_LEFT,
    /** 停靠在右侧 */
    MENUBAR_POSITION_RIGHT
}
