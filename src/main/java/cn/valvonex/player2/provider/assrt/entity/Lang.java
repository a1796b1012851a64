/*
 * Language data of a subtitle: a desc text and a langlist map from key to Boolean. searchSubtitles
 * reads only the map's keys, so a key with a false value still counts as present. The with methods
 * change this object in place and return it, so chained calls share one instance.
 */
package cn.valvonex.player2.provider.assrt.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Lang {

    @Expose
    @SerializedName("desc")
    private String desc;
    @Expose
    @SerializedName("langlist")
    private HashMap<String, Boolean> langlist;

    public Lang(HashMap<String, Boolean> langlist, String desc) {
        super();
        this.langlist = langlist;
        this.desc = desc;
    }

    public Lang() {
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Copies the keys in HashMap order and ignores the values; a null map gives an empty array
     * instead of throwing.
     */
    public String[] getLangArray() {
        if(langlist == null) {
            return new String[0];
        }
        List<String> list = new ArrayList<>(langlist.size());
        for (String s : langlist.keySet()) {
            list.add(s);
        }
        return list.toArray(new String[0]);
    }

    public HashMap<String, Boolean> getLanglist() {
        return langlist;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLanglist(HashMap<String, Boolean> langlist) {
        this.langlist = langlist;
    }

    public Lang withDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public Lang withLanglist(HashMap<String, Boolean> langlist) {
        this.langlist = langlist;
        return this;
    }

}
