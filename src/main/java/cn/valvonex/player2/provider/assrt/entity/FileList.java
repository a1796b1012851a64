package cn.valvonex.player2.provider.assrt.entity;

import q2.a_2;
import q2.c_2;

/**
 * The search labels use only the number of these entries. Name and size stay as plain strings.
 */
public class FileList {
    @a_2
    @c_2("f")
    public String name;

    @a_2
    @c_2("s")
    public String size;
}
