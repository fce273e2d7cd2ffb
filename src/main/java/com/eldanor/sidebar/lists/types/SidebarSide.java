/*
 * Two sides, LEFT and RIGHT, with no code or other data attached.
 */
package com.eldanor.sidebar.lists.types;

public enum SidebarSide {

    LEFT,
    RIGHT,
    ;

}
