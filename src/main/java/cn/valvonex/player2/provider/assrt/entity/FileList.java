/*
 * One file in a subtitle's filelist; the JSON keys f and s are both read as strings.
 */
package cn.valvonex.player2.provider.assrt.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileList {
    @Expose
    @SerializedName("f")
    public String name;

    @Expose
    @SerializedName("s")
    public String size;
}
