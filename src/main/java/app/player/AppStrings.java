package app.player;

import br.com.teltania.iptv.R;

/** The app's string resources under the names the code reads them by. */
public final class AppStrings {
    public static final int audio = R.string.audio;
    public static final int cancel = R.string.cancel;
    public static final int code_expired = R.string.code_expired;
    public static final int confirmation_invalid = R.string.confirmation_invalid;
    public static final int continue_watching = R.string.continue_watching;
    public static final int devices_count = R.string.devices_count;
    public static final int empty_time = R.string.empty_time;
    public static final int error_unknown = R.string.error_unknown;
    public static final int inform_current_password = R.string.inform_current_password;
    public static final int inform_new_password = R.string.inform_new_password;
    public static final int later_on = R.string.later_on;
    public static final int live = R.string.live;
    public static final int loading = R.string.loading;
    public static final int loading_error = R.string.loading_error;
    public static final int logout_confirmation = R.string.logout_confirmation;
    public static final int media_message_device = R.string.media_message_device;
    public static final int media_message_network = R.string.media_message_network;
    public static final int media_message_unavailable = R.string.media_message_unavailable;
    public static final int messages_count = R.string.messages_count;
    public static final int new_message = R.string.new_message;
    public static final int new_messages = R.string.new_messages;
    public static final int new_password = R.string.new_password;
    public static final int new_password_too_short = R.string.new_password_too_short;
    public static final int new_password_unchanged = R.string.new_password_unchanged;
    public static final int next = R.string.next;
    public static final int no_devices_available = R.string.no_devices_available;
    public static final int ok = R.string.ok;
    public static final int parental_control = R.string.parental_control;
    public static final int parental_control_blocked = R.string.parental_control_blocked;
    public static final int password_changed = R.string.password_changed;
    public static final int password_confirmation = R.string.password_confirmation;
    public static final int program_restricted = R.string.program_restricted;
    public static final int program_unavailable = R.string.program_unavailable;
    public static final int recording = R.string.recording;
    public static final int reminder = R.string.reminder;
    public static final int remove_confirmation = R.string.remove_confirmation;
    public static final int remove_selected_confirmation = R.string.remove_selected_confirmation;
    public static final int soon = R.string.soon;
    public static final int subtitle = R.string.subtitle;
    public static final int tomorrow = R.string.tomorrow;
    public static final int update_available = R.string.update_available;
    public static final int update_error_download = R.string.update_error_download;
    public static final int update_error_fail = R.string.update_error_fail;
    public static final int update_error_permissions = R.string.update_error_permissions;
    public static final int verify_current_password = R.string.verify_current_password;
    public static final int watch = R.string.watch;
}
