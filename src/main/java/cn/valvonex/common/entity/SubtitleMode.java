/*
 * Lists four subtitle language orderings, each tied to a label resource id from ModeLabelIds, with
 * helpers that find a mode's position in a given array and turn an array of modes into localized
 * labels in the same order.
 */
package cn.valvonex.common.entity;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.util.ModeLabelIds;

public enum SubtitleMode
{
	ce_original_chinese(ModeLabelIds.ce_original_chinese),
	chinese_english_original(ModeLabelIds.chinese_english_original),
	english_chinese_original(ModeLabelIds.english_chinese_original),
	original_chinese_english(ModeLabelIds.original_chinese_english);
	
	/**
	 * Returns -1 when the mode is absent or null; a null array throws.
	 */
	public static int indexOf(SubtitleMode mode, SubtitleMode[] c)
	{
		for(int i=0; i<c.length; i++)
		{
			if(c[i].equals(mode))
				return i;
		}
		return -1;
	}
	
	public static CharSequence[] getLabels(Context context, SubtitleMode[] c)
	{
		List<String> labels = new ArrayList<String>();
		for(SubtitleMode mode : c)
			labels.add(context.getString(mode.getLabelResId()));
		return labels.toArray(new CharSequence[0]);
	}

	private int labelResId;

	public int getLabelResId()
	{
		return labelResId;
	}

	private SubtitleMode(int labelResId)
	{
		this.labelResId = labelResId;
	}

}
