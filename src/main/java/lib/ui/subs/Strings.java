/*
 * Holds the Android string resource ids used by the player's dialogs and messages, so callers
 * write Strings.x instead of R.string.x. Every field is assigned once, in the static initializer,
 * when the class is first used. The class is abstract and has only static members, so it is never
 * instantiated. The values are resource ids, not text; a caller still needs a Context or Resources
 * to turn one into a message.
 */
package lib.ui.subs;

import cn.valvonex.messenger.R;

/**
 * strings.xml: the player's messages (MediaOpenHelper).
 */
public abstract class Strings {

    /**
     * String resource ids read from R at class load. invalid, fonts, media, url_list, subtitles and archives
     * also serve MediaOpenHelper.classifyUri as distinct file-type tags.
     */
    public static final int add_font_file;
    public static final int add_subtitle_file;
    public static final int archive_remind;
    public static final int archives;
    public static final int cancel;
    public static final int check_files;
    public static final int configuration_notification;
    public static final int confirm;
    public static final int copied_to_clipboard;
    public static final int copy_canceled;
    public static final int cue_sheet_tip;
    public static final int download_subdir;
    public static final int download_target_msg;
    public static final int extract_done;
    public static final int fail_open_dm;
    public static final int failed_processing;
    public static final int failed_to_download;
    public static final int failed_to_downloading;
    public static final int ffmpeg_issue;
    public static final int file_saved_dir;
    public static final int fonts;
    public static final int help;
    public static final int help_message;
    public static final int imported_cnt;
    public static final int invalid;
    public static final int manage_files;
    public static final int media;
    public static final int message_temp;
    public static final int need_file_manager;
    public static final int push_to_wifi;
    public static final int save_dir_confirm;
    public static final int saved_notice;
    public static final int selectDirHint;
    public static final int select_item;
    public static final int send_begin;
    public static final int send_mode_local;
    public static final int send_mode_wifi;
    public static final int send_prompt;
    public static final int show_extract_confirm;
    public static final int subs_extracted;
    public static final int subtitles;
    public static final int url_list;

    static {
        // These fields are assigned in a static block, so none of them is a compile-time constant.
        // They cannot be case labels in a switch, and other classes read the value at run time
        // rather than inlining it. Code that compares these fields as tags relies on R giving each
        // string resource its own id.
        add_font_file = R.string.add_font_file;
        add_subtitle_file = R.string.add_subtitle_file;
        archive_remind = R.string.archive_remind;
        archives = R.string.archives;
        cancel = R.string.cancel;
        check_files = R.string.check_files;
        configuration_notification = R.string.configuration_notification;
        confirm = R.string.confirm;
        copied_to_clipboard = R.string.copied_to_clipboard;
        copy_canceled = R.string.copy_canceled;
        cue_sheet_tip = R.string.cue_sheet_tip;
        download_subdir = R.string.download_subdir;
        download_target_msg = R.string.download_target_msg;
        extract_done = R.string.extract_done;
        fail_open_dm = R.string.fail_open_dm;
        failed_processing = R.string.failed_processing;
        failed_to_download = R.string.failed_to_download;
        failed_to_downloading = R.string.failed_to_downloading;
        ffmpeg_issue = R.string.ffmpeg_issue;
        file_saved_dir = R.string.file_saved_dir;
        fonts = R.string.fonts;
        help = R.string.help;
        help_message = R.string.help_message;
        imported_cnt = R.string.imported_cnt;
        invalid = R.string.invalid;
        manage_files = R.string.manage_files;
        media = R.string.media;
        message_temp = R.string.message_temp;
        need_file_manager = R.string.need_file_manager;
        push_to_wifi = R.string.push_to_wifi;
        save_dir_confirm = R.string.save_dir_confirm;
        saved_notice = R.string.saved_notice;
        selectDirHint = R.string.selectDirHint;
        select_item = R.string.select_item;
        send_begin = R.string.send_begin;
        send_mode_local = R.string.send_mode_local;
        send_mode_wifi = R.string.send_mode_wifi;
        send_prompt = R.string.send_prompt;
        show_extract_confirm = R.string.show_extract_confirm;
        subs_extracted = R.string.subs_extracted;
        subtitles = R.string.subtitles;
        // Assignments follow the field order, which is alphabetical by name. A blank final left
        // out here is a compile error, and keeping both lists in the same order makes the gap easy
        // to find.
        url_list = R.string.url_list;
    }

}
