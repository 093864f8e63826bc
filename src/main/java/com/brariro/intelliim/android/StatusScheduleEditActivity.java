/*
 * Lets the user create or edit one status schedule for an account, then saves it into the
 * account's schedule list. onCreate loads the schedule chosen by the intent's "index" (or builds
 * defaults), copies it into editedSchedule, and wires each input to update that copy and a
 * matching change flag. Every edit calls hasChanges() to show or hide the save item, which
 * onCreateOptionsMenu creates hidden. Saving serializes the whole list, writes it to the account
 * row and pushes it to the server. Going by the code, dayOfWeek holds the start time, startTime
 * holds the end time, endTime holds the day bitmask and description holds the time zone ID.
 */
package com.brariro.intelliim.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.db.StatusSchedule;
import com.brariro.intelliim.msgs.MsgContactStatus;
import com.brariro.intelliim.serial.ServerMessageHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * The original schedule stays untouched until save; each changed flag compares editedSchedule
 * against it, and the nameEmpty, noDays and noStatus flags block saving while they hold.
 */
public class StatusScheduleEditActivity extends Activity {
    StatusSchedule schedule;
    int status;
    int scheduleIndex;
    int days = 0;
    StatusSchedule editedSchedule = new StatusSchedule();
    MenuItem saveMenuItem;
    boolean useSchedule;
    boolean nameChanged = false;
    boolean useScheduleChanged = false;
    boolean statusChanged = false;
    boolean noteChanged = false;
    boolean startChanged = false;
    boolean endChanged = false;
    boolean daysChanged = false;
    boolean timeZoneChanged = false;
    boolean nameEmpty = false;
    boolean noDays = false;
    boolean noStatus = false;
    String note;
    TextView startInput;
    TextView endInput;
    TextView timeZoneInput;
    String[] timeZoneIds;
    String timeZoneId;
    boolean originalUseSchedule;
    int originalStatus;
    String originalTimeZoneId;
    Account account;

    /**
     * Bit i stands for day i, with Sunday as bit 0. For example 0b111110 (62) gives "Mon, Tue,
     * Wed, Thu, Fri". Bits above 6 are ignored, and a mask of 0 gives an empty string.
     */
    public static String formatDays(int days) {
        String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        String str = "";

        for (int i = 0; i < 7; i++) {
            if (((days >> i) & 1) == 1) {
                str += dayNames[i] + ", ";
            }
        }

        // Strips the trailing ", " left by the last day; the guard keeps an empty result from
        // being cut.
        if (str.length() != 0) {
            return str.substring(0, str.length() - 2);
        } else {
            return str;
        }
    }

    /**
     * Save is offered only when at least one field differs from the original and no validation
     * flag is set.
     */
    private boolean hasChanges() {
        return (nameChanged || useScheduleChanged || statusChanged || noteChanged || endChanged || startChanged || daysChanged || timeZoneChanged) && !nameEmpty && !noDays && !noStatus;
    }

    /**
     * time is seconds since midnight. Formatting it as an epoch instant in UTC keeps the clock
     * time unshifted, so 17*3600 = 61200 becomes "05:00 PM".
     */
    public static String formatTime(int time) {
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date((long)time*1000));
    }

    /**
     * Finds the row text's position in timeZoneIds. With no exact match it returns 0, which
     * selects the first available zone.
     */
    public int indexOfTimeZone(String timeZoneName) {
        for (int i=0;i < timeZoneIds.length;i++) {
            if (timeZoneName.equals(timeZoneIds[i])) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Checks only the change flags, so the prompt appears even when the edits are currently
     * invalid.
     */
    @Override
    public void onBackPressed() {
        // warn user if they have unsaved changes
        if (nameChanged || useScheduleChanged || statusChanged || timeZoneChanged || endChanged || startChanged || daysChanged || noteChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // A null listener makes "Keep Editing" just close the dialog and stay on the screen.
            builder.setPositiveButton("Keep Editing", null);
            builder.setTitle("Cancel");
            builder.setMessage("Are you sure you want to discard changes?");
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_schedule_edit);

        account = Account.findByAcctKey(getIntent().getLongExtra("acctKey", 0));
        scheduleIndex = getIntent().getIntExtra("index", -1);

        account = Account.findByAcctKey(getIntent().getLongExtra("acctKey", 0));

        // Try to get schedule index. If does not exist, new schedule, else edit existing.
        if (scheduleIndex == -1) {
            // new schedule
            schedule = new StatusSchedule();
            // Defaults are a start of 8:00 (28800 s), an end of 17:00, Monday to Friday (bits 1 to
            // 5), status 2 and the device's time zone ID.
            schedule.name = "";
            schedule.enabled = true;
            schedule.dayOfWeek = 8*3600;
            schedule.startTime = 17*3600;
            schedule.description = TimeZone.getDefault().getID();
            schedule.endTime = 0b00000000000000111110;
            schedule.statusValue = 2;
            schedule.message = "";

            setTitle("New Schedule");
        } else {
            // An index that is out of range for statusList throws here.
            schedule = account.statusList.get(scheduleIndex);
            setTitle("Edit Schedule");
        }

        // Set up default values
        editedSchedule.name = schedule.name;
        // Field-by-field copy, so edits never write into the stored schedule unless the user
        // saves.
        editedSchedule.enabled = schedule.enabled;
        editedSchedule.dayOfWeek = schedule.dayOfWeek;
        editedSchedule.startTime = schedule.startTime;
        editedSchedule.endTime = schedule.endTime;
        editedSchedule.description = schedule.description;
        editedSchedule.statusValue = schedule.statusValue;
        editedSchedule.message = schedule.message;

        // Set up name
        ((EditText) findViewById(R.id.nameInput)).setText(schedule.name);
        ((EditText) findViewById(R.id.nameInput)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The watcher is attached after setText, so filling in the stored name does not mark
            // it changed. saveMenuItem is assigned in onCreateOptionsMenu, which this relies on
            // having run before the user types.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On name change, listen
                nameChanged = !s.toString().equals(schedule.name);
                editedSchedule.name = s.toString();
                nameEmpty = s.toString().isEmpty();
                saveMenuItem.setVisible(hasChanges());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Set up use schedule
        originalUseSchedule = schedule.enabled;
        ((Switch) findViewById(R.id.useScheduleSwitch)).setChecked(schedule.enabled);
        ((Switch) findViewById(R.id.useScheduleSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On use schedule change
                useSchedule = isChecked;
                editedSchedule.enabled = useSchedule;
                useScheduleChanged = originalUseSchedule != useSchedule;
                saveMenuItem.setVisible(hasChanges());
            }
        });

        // Set up start time input dialog
        startInput = (TextView) findViewById(R.id.startInput);
        endInput = (TextView) findViewById(R.id.endInput);

        startInput.setText(formatTime(schedule.dayOfWeek));
        startInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Start Time textfield click
                TimePickerDialog tp = new TimePickerDialog(StatusScheduleEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Stores the picked time as seconds since midnight, for example 9:30 gives
                        // 9*3600 + 30*60 = 34200.
                        editedSchedule.dayOfWeek = hourOfDay*60*60 + minute*60;
                        startChanged = editedSchedule.dayOfWeek != schedule.dayOfWeek;
                        saveMenuItem.setVisible(hasChanges());

                        startInput.setText(formatTime(editedSchedule.dayOfWeek));
                    }
                }, 12, 0, false);

                tp.show();
            }
        });

        // Set up end time input dialog
        endInput.setText(formatTime(schedule.startTime));
        endInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog tp = new TimePickerDialog(StatusScheduleEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Same conversion as the start picker, stored in startTime, which holds
                        // the end time.
                        editedSchedule.startTime = hourOfDay*60*60 + minute*60;
                        endChanged = editedSchedule.startTime != schedule.startTime;
                        saveMenuItem.setVisible(hasChanges());

                        endInput.setText(formatTime(editedSchedule.startTime));
                    }
                }, 12, 0, false);

                tp.show();
            }
        });

        // Set up time zone input
        timeZoneInput = (TextView) findViewById(R.id.timeZoneInput);
        // At first the field shows the raw ID; after a pick it shows the friendlier row label
        // instead.
        timeZoneInput.setText(schedule.description);
        originalTimeZoneId = schedule.description;
        timeZoneInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On time zone textfield click
                final Dialog dialog = new Dialog(StatusScheduleEditActivity.this);

                dialog.setContentView(R.layout.time_zone_search);
                dialog.setTitle("Select Time Zone");
                dialog.show();

                // Fill in available time zones
                timeZoneIds = TimeZone.getAvailableIDs();
                for (int i=0;i < timeZoneIds.length;i++) {
                    TimeZone tz = TimeZone.getTimeZone(timeZoneIds[i]);
                    timeZoneIds[i] = timeZoneIds[i].substring(timeZoneIds[i].indexOf("/") + 1);
                    timeZoneIds[i] = timeZoneIds[i].substring(timeZoneIds[i].indexOf("/") + 1);
                    timeZoneIds[i] = timeZoneIds[i].replace("_", " ");
                    timeZoneIds[i] = timeZoneIds[i] + " (" + tz.getDisplayName() + ")";
                }
                ListView lv = (ListView)dialog.findViewById(R.id.listView);
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(StatusScheduleEditActivity.this,
                        R.layout.time_zone_search_row, R.id.textView, timeZoneIds);

                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Uses the row's text rather than position, because filtering shifts
                        // positions. The label's index is then mapped back to a fresh
                        // getAvailableIDs() array, which relies on both arrays sharing the same
                        // order.
                        timeZoneId = TimeZone.getAvailableIDs()[indexOfTimeZone(((TextView) view.findViewById(R.id.textView)).getText().toString())];

                        timeZoneChanged = !timeZoneId.equals(originalTimeZoneId);
                        // The schedule stores the raw zone ID; only the text field shows the
                        // label.
                        editedSchedule.description = timeZoneId;

                        saveMenuItem.setVisible(hasChanges());

                        timeZoneInput.setText(((TextView) view.findViewById(R.id.textView)).getText().toString());
                        dialog.dismiss();
                    }
                });

                SearchView sv = (SearchView)dialog.findViewById(R.id.searchView);
                // Set up time zone search
                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The ArrayAdapter's filter narrows the list to labels matching the typed
                        // text.
                        adapter.getFilter().filter(newText);
                        return true;
                    }
                });
            }
        });

        // Set up days input
        final int scheduleDays = schedule.endTime;
        noDays = scheduleDays == 0;
        ((TextView) findViewById(R.id.daysInput)).setText(formatDays(scheduleDays));

        final String[] dayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // selected seeds the dialog's check marks, while checked records each toggle and is read
        // when Ok is pressed.
        final boolean[] selected = new boolean[7];
        final boolean[] checked = new boolean[7];
        for (int i=0; i < 7; i++) {
            selected[i] = ((scheduleDays >> i) & 1) == 1;
            checked[i] = selected[i];
        }
        ((TextView)findViewById(R.id.daysInput)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(StatusScheduleEditActivity.this);
                builder.setTitle("Select Days");
                builder.setMultiChoiceItems(dayNames, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                        checked[i] = isChecked;
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilds the mask from checked, for example Monday and Wednesday give
                        // (1<<1)|(1<<3) = 10. An empty selection sets noDays, which hides save.
                        days = 0;
                        for (int i=0; i < 7; i++) {
                            if (checked[i]) {
                                days |= 1 << i;
                            }
                        }
                        editedSchedule.endTime = days;
                        daysChanged = days != scheduleDays;
                        noDays = days == 0;
                        saveMenuItem.setVisible(hasChanges());

                        ((TextView)findViewById(R.id.daysInput)).setText(formatDays(days));
                    }
                });

                // Cancel applies nothing to the schedule, but any toggles already recorded in
                // checked stay there.
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });

        // Set up status input
        originalStatus = schedule.statusValue;
        // A stored status of 0 blocks saving until a status is picked; none of the choices below
        // is 0.
        noStatus = schedule.statusValue == 0;
        ((TextView)findViewById(R.id.statusInput)).setText(MsgContactStatus.statusName(originalStatus));

        ((TextView)findViewById(R.id.statusInput)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(StatusScheduleEditActivity.this);
                final ArrayList<StatusItem> list = new ArrayList<>();

                // The first two choices and the last one are always offered; the middle two depend
                // on whether acctType is "talk". Labels come from MsgContactStatus.statusName.
                list.add(new StatusItem(2, R.drawable.presence_icon_available));
                list.add(new StatusItem(4, R.drawable.presence_icon_busy));
                if (account.acctType.equals("talk")) {
                    list.add(new StatusItem(6, R.drawable.presence_icon_away));
                    list.add(new StatusItem(13, R.drawable.presence_icon_invisible));
                } else {
                    list.add(new StatusItem(7, R.drawable.presence_icon_dnd));
                    list.add(new StatusItem(6, R.drawable.presence_icon_away));
                }
                list.add(new StatusItem(1, R.drawable.presence_icon_offline));

                dialog.setContentView(R.layout.list_view);
                ListView listView = (ListView)dialog.findViewById(R.id.listView);
                listView.setAdapter(new StatusAdapter(StatusScheduleEditActivity.this, list));
                dialog.setTitle("Select Status");
                dialog.show();

                ((ListView)dialog.findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads from list by the tapped position, which matches because the
                        // adapter is built over the same list.
                        status = list.get(position).statusValue;

                        statusChanged = originalStatus != status;

                        editedSchedule.statusValue = status;
                        noStatus = status == 0;
                        saveMenuItem.setVisible(hasChanges());

                        ((TextView) findViewById(R.id.statusInput)).setText(MsgContactStatus.statusName(status));
                        dialog.dismiss();
                    }
                });
            }
        });

        // Set up note listener
        note = schedule.message;
        // A null message becomes "", so the equals comparison in the watcher works and the
        // EditText gets a string.
        if(note == null) {
            note = "";
        }

        ((EditText) findViewById(R.id.noteInput)).setText(note);
        ((EditText) findViewById(R.id.noteInput)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On note change
                noteChanged = !s.toString().equals(note);
                editedSchedule.message = s.toString();
                saveMenuItem.setVisible(hasChanges());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        // We use saveMenuItem later...but initially want it off.
        saveMenuItem = menu.findItem(R.id.save);
        // Kept hidden until an edit makes hasChanges() true.
        saveMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Replaces the entry at an existing index; for a new schedule (index -1) the edited copy
        // is appended, and a null list is created first.
        if (scheduleIndex >= 0 && scheduleIndex < account.statusList.size()) {
            account.statusList.set(scheduleIndex, editedSchedule);
        } else {
            if (account.statusList == null) {
                account.statusList = new ArrayList<>();
            }
            account.statusList.add(editedSchedule);
        }

        ContentValues values = new ContentValues();
        // The whole list is serialized into the account's "statusList" column, not just the one
        // schedule.
        values.put("statusList", DatabaseHelper.serialize(account.statusList));
        Account.updateAccount(values, account.acctKey);

        // Sends the account's updated schedules to the server after the local write.
        ServerMessageHandler.pushStatusScheduleUpdate(account);

        // End activity
        finish();

        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills each status row with its name and icon. Passing resource 0 to the superclass is fine
     * because getView inflates its own row layout.
     */
    public class StatusAdapter extends ArrayAdapter<StatusItem> {
        LayoutInflater inflater;

        public StatusAdapter(Context context, ArrayList<StatusItem> items) {
            super(context, 0, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Create row if does not exist
            if (view == null) {
                view = inflater.inflate(R.layout.status_select_row, parent, false);
            }

            // Fill in row
            StatusItem item = getItem(position);
            // Tags the row with its item, so the row view carries its own StatusItem.
            view.setTag(item);
            ((TextView) view.findViewById(R.id.textView)).setText(MsgContactStatus.statusName(item.statusValue));
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(item.iconResId);

            return view;
        }
    }

    /**
     * Pairs a status value with the drawable shown beside its name in the picker.
     */
    public class StatusItem {
        public int statusValue;
        public int iconResId;

        public StatusItem(int statusValue, int iconResId) {
            this.statusValue = statusValue;
            this.iconResId = iconResId;
        }
    }
}
