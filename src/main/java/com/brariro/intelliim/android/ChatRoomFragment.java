/*
 * Displays one chat room and lets the user send text, photos, a location or an invite into it. A
 * CursorLoader over the messages provider URI for this room feeds ChatMessageAdapter, which picks
 * one of six row layouts per message and binds text, map previews, photos, date and sender headers
 * and delivery state. onActivityCreated, which runs after onCreateView has found the views, reads
 * the room and account keys the rest of the class relies on. onResume sets the static
 * activeInstance and onPause clears it, so the static entry points (notifyNewMessage,
 * onComposingState, onConfState, refreshRoomStatus, setRoomTitle) reach the fragment only while it
 * is on screen. The action dialog leads to permission requests, camera or picker results and
 * finally confirmSendPhoto, with drafts saved on stop and restored on resume.
 */
package com.brariro.intelliim.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brariro.intelliim.android.contacts.ContactListAdapter;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.db.ChatMessages;
import com.brariro.intelliim.db.ChatMessagesProvider;
import com.brariro.intelliim.db.ChatRooms;
import com.brariro.intelliim.db.Contact;
import com.brariro.intelliim.db.DatabaseHelper;
import com.brariro.intelliim.msgs.MsgConfAddParticipantsReq;
import com.brariro.intelliim.msgs.MsgConfComposingState;
import com.brariro.intelliim.msgs.MsgConfState;
import com.brariro.intelliim.serial.SocketConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class ChatRoomFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
, DialogInterface.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {
    /**
     * Holds the child views of one row, found once in createMessageView and stored as the row's
     * tag. Any field is null when the inflated layout has no view with that id, which is why
     * bindView null-checks each one.
     */
    private static class MessageViewHolder {
        TextView messageText;
        TextView dateTimeText;
        ProgressBar progressIndicator;
        ImageView imageView;
        TextView senderText;
        TextView notDeliveredText;
    }

    /**
     * Binds message rows from the loader's cursor and also handles taps on map previews, photos
     * and undelivered rows. The columns read by index are 0 send time in seconds, 1 status code, 2
     * sender contact key, 3 text, 4 message key, 5 delivery field, 6 photo bytes and 7 map image
     * bytes.
     */
    private class ChatMessageAdapter extends CursorAdapter implements View.OnClickListener {
        public ChatMessageAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            Log.i("adapter", "newView");
            // Own messages use right-side layouts and others use left-side ones; a nonzero status
            // code wins over an image. For example, my message with status 0 and a map blob in
            // column 7 gets chat_image_right.
            int statusCode = cursor.getInt(1);
            long senderKey = cursor.getLong(2);
            boolean hasImage = ! cursor.isNull(6) || ! cursor.isNull(7);
            int resId = senderKey == myContactKey ?
                    (statusCode != 0 ? R.layout.system_message_right : hasImage ? R.layout.chat_image_right : R.layout.chat_message_right) :
                    (statusCode != 0 ? R.layout.system_message_left : hasImage ? R.layout.chat_image_left : R.layout.chat_message_left);
            return createMessageView(LayoutInflater.from(context), resId, null);
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns (0 to 5), so that
            // ListView only recycles a row into a row of the same layout.
            return 6;
        }

        // one view type per layout chosen in newView
        @Override
        public int getItemViewType(int position) {
            // Uses the same tests as newView. For example, another sender's message with status 0
            // and both blobs null gives 5. A position with no cursor falls back to type 0.
            int viewType = 0;
            Cursor cursor = (Cursor) getItem(position);
            if (cursor != null) {
                int statusCode = cursor.getInt(1);
                long senderKey = cursor.getLong(2);
                boolean hasImage = ! cursor.isNull(6) || ! cursor.isNull(7);
                viewType = senderKey == myContactKey ?
                        (statusCode != 0 ? 0 : hasImage ? 1 : 2) :
                        (statusCode != 0 ? 3 : hasImage ? 4 : 5);
            }
            return viewType;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Log.i("adapter", "bindView " + cursor.getPosition());
            if (cursor.getPosition() < 900) {
                Log.i("adapter", "bindView " + cursor.getPosition());
            }
            // The holder was attached by createMessageView, so every recycled row carries one.
            MessageViewHolder mvh = (MessageViewHolder) view.getTag();
            String msgTxt = cursor.getString(3);
            long senderKey = cursor.getLong(2);
            if (mvh.messageText != null) {
                boolean locationSet = false;
                // A location message needs the label at the start and a maps URL with a q=
                // parameter later in the text. The coordinates are whatever follows that prefix.
                if (msgTxt.startsWith("My location: ")) {
                    final String MAPS_PREFIX = "http://maps.google.com/maps?q=";
                    final String MAPS_PREFIX2 = "https://maps.google.com/maps?q=";
                    int pos, prefixLen = 0;
                    // The http prefix is tried first, then https. When neither is found, prefixLen
                    // stays 0 and the message falls through to the plain-text path below.
                    if ((pos = msgTxt.indexOf(MAPS_PREFIX)) > 0)
                        prefixLen = MAPS_PREFIX.length();
                    else if ((pos = msgTxt.indexOf(MAPS_PREFIX2)) > 0)
                        prefixLen = MAPS_PREFIX2.length();
                    if (prefixLen > 0 && pos > 0) {
                        locationSet = true;
                        String coord = msgTxt.substring(pos + prefixLen);
                        final int LABEL_LEN = "My location: ".length();
                        byte[] mapImage = cursor.getBlob(7);
                        if (senderKey == myContactKey) {
                            // The String tag is a geo: URI with a labelled pin. onClick treats any
                            // String tag as an ACTION_VIEW target.
                            mvh.messageText.setTag("geo:" + coord + "?z=14&q=" + coord + "(Me)");
                        } else
                            mvh.messageText.setTag("geo:" + coord + "?z=14&q=" + coord + "(" + Contact.getNameByKey(senderKey) + ")");

                        // With no preview image, the address or a fallback hint is shown, and the
                        // part after the heading line gets a URLSpan so it looks like a link.
                        if (mvh.imageView == null || mapImage == null) {
                            String address = "Address not available\nClick to see point on map";
                            // The address is taken only when text lies between the label and the
                            // character before the URL; otherwise the fallback stays.
                            if (pos - 1 > LABEL_LEN)
                                address = msgTxt.substring(LABEL_LEN, pos - 1);
                            mvh.messageText.setText("My location:\n" + address);
                            CharSequence text = mvh.messageText.getText();
                            if (text.length() > 0 && text instanceof Spannable) {
                                ((Spannable) text).setSpan(new URLSpan("geo:0,0"), "My location:\n".length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else {
                            String address = "";
                            if (pos - 1 > LABEL_LEN)
                                address = msgTxt.substring(LABEL_LEN, pos - 1);
                            mvh.messageText.setText(address);
                        }
                        mvh.messageText.setOnClickListener(this);
                        // A stored map blob is shown and given the same geo tag, so tapping the
                        // picture opens the map as the text does.
                        if (mvh.imageView != null && mapImage != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(mapImage, 0, mapImage.length);
                            if (bitmap != null) {
                                mvh.imageView.setImageBitmap(bitmap);
                                mvh.imageView.setTag(mvh.messageText.getTag());
                                mvh.imageView.setOnClickListener(this);
                            }
                        } else {
                            // Without a stored map, a static map image is queued for download
                            // under this message key (column 4).
                            ImageDownloader.enqueue(cursor.getLong(4), "https://maps.googleapis.com/maps/api/staticmap?center=" + coord + "&zoom=10&size=100x100&markers=" + coord,
                                    true, true);
                        }
                    }
                }
                // The tag is cleared because a recycled view may still hold a geo tag from a
                // previous location row, which onClick would otherwise open.
                if (! locationSet) {
                    mvh.messageText.setTag(null);
                    mvh.messageText.setText(msgTxt);
                    Linkify.addLinks(mvh.messageText, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES | Linkify.WEB_URLS);
                }
            }
            // Image layouts show the photo bytes from column 6, tagged with the message key as a
            // Long, which onClick opens in ImageViewerActivity.
            if (mvh.imageView != null) {
                byte[] imageBytes = cursor.getBlob(6);
                if (imageBytes != null) {
                    mvh.messageText.setText(null);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (bitmap != null) {
                        mvh.imageView.setImageBitmap(bitmap);
                        mvh.imageView.setTag(cursor.getLong(4));
                        mvh.imageView.setOnClickListener(this);
                    }
                }
            } else if (ChatMessages.isPhotoUrl(msgTxt)) {
                mvh.messageText.setText("Downloading photo. Please wait....");
                ImageDownloader.enqueue(cursor.getLong(4), msgTxt, false, false);
            }

            // Column 0 holds seconds since the epoch, so it is multiplied by 1000 for Date's
            // milliseconds.
            Date msgDate = new Date(cursor.getLong(0) * 1000L);
            // Both indicators are hidden first because a recycled row may have shown them for
            // another message.
            if (mvh.notDeliveredText != null)
                mvh.notDeliveredText.setVisibility(View.GONE);
            if (mvh.progressIndicator != null)
                mvh.progressIndicator.setVisibility(View.GONE);
            view.setOnClickListener(null);
            // When column 5 is 0, a spinner is shown if SocketConnection.isConnectedBefore returns
            // true for the send time. Otherwise a not-delivered note is shown and the whole row
            // becomes clickable; its tag is the holder, so onClick offers a retry for the message
            // key stored on the note.
            if (cursor.getLong(5) == 0) {
                if (SocketConnection.isConnectedBefore(msgDate)) {
                    if (mvh.progressIndicator != null)
                        mvh.progressIndicator.setVisibility(View.VISIBLE);
                } else if (mvh.notDeliveredText != null) {
                    mvh.notDeliveredText.setVisibility(View.VISIBLE);
                    mvh.notDeliveredText.setTag(cursor.getLong(4));
                    view.setOnClickListener(this);
                }
            }
            // hide date and sender when the previous message shares the same five-minute slot / sender
            if (cursor.moveToPrevious()) {
                // Compares fixed five-minute buckets rather than the gap between messages: the
                // previous row's seconds divided by 300 against this row's milliseconds divided by
                // 300000. For example, 1190 s and 1210 s fall in buckets 3 and 4, so the date is
                // shown.
                if (cursor.getLong(0) / (5 * 60) == msgDate.getTime() / (1000L * 5 * 60)) {
                    msgDate = null;
                }
                // Only the local senderKey is zeroed, so the name header is hidden; the delivery
                // logic above has already used the real key.
                if (cursor.getLong(2) == senderKey) {
                    senderKey = 0;
                }
            }
            if (msgDate != null) {
                // Setting max lines to 0 collapses the header while keeping the view in the
                // layout.
                mvh.dateTimeText.setMaxLines(1);
                mvh.dateTimeText.setText(dateFormat.format(msgDate) + ", " + timeFormat.format(msgDate));
            }
            else {
                mvh.dateTimeText.setText(null);
                mvh.dateTimeText.setMaxLines(0);
            }
            if (mvh.senderText != null) {
                // Sender names appear only in conferences and only at the first of consecutive
                // messages from the same sender.
                if (isConference && senderKey != 0) {
                    mvh.senderText.setText(Contact.getNameByKey(senderKey));
                    mvh.senderText.setMaxLines(1);
                } else {
                    mvh.senderText.setText(null);
                    mvh.senderText.setMaxLines(0);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The tag type picks the action: a Long opens the photo viewer, a String opens a geo
            // URI, and a holder (the row tag of an undelivered message) shows the retry menu.
            Object obj = view.getTag();
            if (obj instanceof Long)
                startActivity(new Intent(getActivity(), ImageViewerActivity.class).putExtra("chatRoomKey", chatRoomKey).putExtra("msgKey", (Long) obj).
                        putExtra("chatRoomName", getActivity().getTitle()));
            else if (obj instanceof String) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse((String) obj));
                // Checking resolveActivity first keeps startActivity from throwing when no
                // installed app handles the geo URI.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivity(intent);
            } else if (obj instanceof MessageViewHolder) {
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                popupMenu.inflate(R.menu.not_delivered_message);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        boolean processed = false;
                        switch (menuItem.getItemId()) {
                            case R.id.tryAgainAction:
                                // The message key was put on notDeliveredText's tag in bindView.
                                MessageViewHolder mvh = (MessageViewHolder) obj;
                                ChatMessages.resendMessage((Long) mvh.notDeliveredText.getTag());
                                processed = true;
                                break;
                        }
                        return processed;
                    }
                });
                popupMenu.show();
            }
        }
    }

    /**
     * The keys are filled from the ChatRoom and Account rows in onActivityCreated;
     * chatRoomKeyString is the same room key as a string, used as a query argument and in the
     * loader URI.
     */
    ChatMessageAdapter adapter;
    long myContactKey, chatRoomKey;
    String chatRoomKeyString;
    long acctId;
    public long acctKey;
    public String roomId;

    EditText messageInput;
    /**
     * Records the last composing state sent, so the server is told only about changes and onPause
     * can send a closing false.
     */
    boolean typingSent;
    ListView messageList;
    TextView statusText;
    DateFormat dateFormat, timeFormat;

    boolean isConference;
    /**
     * Time in milliseconds of the last alert sound, shared by all instances so that bursts of
     * messages play one sound.
     */
    private static long lastNotifyTime = 0;
    /**
     * Set in onSaveInstanceState when the photo dialog was open, and used by onResume to reopen
     * it.
     */
    private static boolean restorePhotoDialog = false;
    /**
     * Static so that the chosen photo and the camera's output file outlive recreation of the
     * fragment while the picker or camera runs.
     */
    private static Uri selectedImageUri, pendingPhotoUri;
    /**
     * Set each time the action dialog opens; the dialog's click handler needs it to map item
     * indexes.
     */
    private static boolean cameraAvailable;
    private static String[] cameraMenuItems = {"Take Photo to Send", "Choose Photo to Send", "Send My Location", "Send Link for Intelli IM"};
    /**
     * The same items without the camera entry, so every later index is one lower when no camera
     * app exists.
     */
    private static String[] menuItemsNoCamera = Arrays.copyOfRange(cameraMenuItems, 1, cameraMenuItems.length);
    /**
     * Non-null only between onResume and onPause of a visible chat fragment; the static callbacks
     * read it once into a local before using it.
     */
    private static ChatRoomFragment activeInstance;
    /**
     * Kept so onSaveInstanceState can dismiss the open confirmation dialog; the dialog's buttons
     * reset it to null.
     */
    private AlertDialog photoDialog = null;
    ImageView sendButton;
    ImageButton actionButton;

    /**
     * Inflates a row layout without attaching it and stores a holder as its tag. findViewById
     * gives null for any id that layout lacks.
     */
    public static View createMessageView(LayoutInflater inflater, int resId, ViewGroup parent) {
        Log.i("adapter", "createView");
        View convertView = inflater.inflate(resId, parent, false);
        MessageViewHolder holder = new MessageViewHolder();
        holder.messageText = (TextView) convertView.findViewById(R.id.messageView);
        holder.dateTimeText = (TextView) convertView.findViewById(R.id.messageDateTime);
        holder.progressIndicator = (ProgressBar) convertView.findViewById(R.id.progressIndicator);
        holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
        holder.senderText = (TextView) convertView.findViewById(R.id.messageSender);
        holder.notDeliveredText = (TextView) convertView.findViewById(R.id.notDeliveredText);

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * When the app is not visible this goes through the system notification path. Otherwise it
     * shows a toast, but only if a different room is open. Text longer than 100 characters is cut to its
     * first 100.
     */
    public static void notifyNewMessage(long acctKey, long chatRoomKey, long senderContactKey, String messageText, String messageGuid) {
        if (!MyApplication.isAppVisible()) {
            String name = Contact.getNameByKey(senderContactKey);
            String shortText = messageText.length() > 100 ? messageText.substring(0, 100) : messageText;
            String notificationText = name + ": " + shortText;
            MyBroadcastReceiver.showChatNotification(MyApplication.getAppContext(), chatRoomKey, name,
                    shortText, notificationText, Account.getSoundMsg(acctKey), messageGuid, acctKey, Contact.getContactId(senderContactKey));
        } else {
            ChatRoomFragment instance = activeInstance;
            // A toast is skipped when the incoming message belongs to the room already on screen.
            boolean sameWindow = instance != null && instance.chatRoomKey == chatRoomKey;
            if (! sameWindow) {
                String name = Contact.getNameByKey(senderContactKey);
                String shortText = messageText.length() > 100 ? messageText.substring(0, 100) : messageText;
                MyApplication.showToast(name + ": " + shortText, false, false);
            }
            if (MyApplication.isInAppSoundOn()) {
                // Plays at most once per five seconds, and the time is recorded only when a sound
                // plays. For example, alerts at t and t+3000 ms give one sound, and a third at
                // t+6000 ms plays again.
                if (lastNotifyTime + 5000L < System.currentTimeMillis()) {
                    MyApplication.playAlertSignal();
                    lastNotifyTime = System.currentTimeMillis();
                }
            }
        }
    }

    public static void refreshRoomStatus(long acctKey, String roomId) {
        ChatRoomFragment chatFragment = activeInstance;
        // Matches the visible room by account key and room id before refreshing its status line.
        if (chatFragment != null && chatFragment.acctKey == acctKey && chatFragment.roomId.equals(roomId)) {
            chatFragment.updateStatusText(null);
        }
    }

    public static void onComposingState(MsgConfComposingState request) {
        final ChatRoomFragment instance = activeInstance;
        // A null request reaches whatever room is visible. Otherwise the account id and room id
        // must both match.
        if (instance != null && (request == null || instance.acctId == request.accountId && instance.roomId.equals(request.roomId))) {
            instance.updateStatusText(request);
        }
    }

    public static void onConfState(MsgConfState request) {
        final ChatRoomFragment instance = activeInstance;
        if (instance != null && (request == null || instance.acctId == request.accountId && instance.roomId.equals(request.roomId))) {
            instance.showConfStatus(request);
        }
    }

    /**
     * Sends the typing flag for this room over the account's socket and records it in typingSent.
     */
    private void sendComposingState(boolean composing) {
        MsgConfComposingState stateRequest = new MsgConfComposingState();
        stateRequest.accountId = acctId;
        stateRequest.roomId = roomId;
        stateRequest.composing = composing;
        SocketConnection.sendWithId(acctId, stateRequest);
        typingSent = composing;
    }

    /**
     * May be called off the UI thread, so the title change is posted through runOnUiThread.
     */
    public static void setRoomTitle(long roomKey, final String title) {
        ChatRoomFragment instance = activeInstance;
        if (instance != null && instance.chatRoomKey == roomKey) {
            final Activity activity = instance.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setTitle(title);
                    }
                });
            }
        }
    }

    private void shareLocation() {
        // Without location permission it asks with request code 1, and onRequestPermissionsResult
        // calls this method again once the permission is granted.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            Intent locationIntent = new Intent(getActivity().getApplicationContext(), MyLocationActivity.class);
            locationIntent.putExtra("chatRoomKey", chatRoomKey);
            locationIntent.putExtra("contactKey", myContactKey);
            locationIntent.putExtra("acctId", acctId);
            locationIntent.putExtra("roomId", roomId);
            locationIntent.putExtra("roomName", getActivity().getTitle());
            startActivity(locationIntent);


        }
    }

    /**
     * Asks for storage read permission with request code 4. Once granted, it opens the picker,
     * whose result arrives with request code 1.
     */
    private void pickPhoto() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Asks for storage write permission with request code 3. Once granted, it creates an empty,
     * timestamped JPEG file in a public Pictures subfolder and hands it to the camera, whose
     * result arrives with request code 2.
     */
    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
        else {
            try {
                File photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Intelli IM");
                if (! photoDir.isDirectory())
                    photoDir.mkdir();
                File photofile = new File(photoDir, "IMG_" + System.currentTimeMillis() + ".jpg");
                photofile.createNewFile();
                // The file URI is kept because the camera writes to it and returns no URI of its
                // own; onActivityResult reads it from here.
                pendingPhotoUri = Uri.fromFile(photofile);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
                startActivityForResult(takePictureIntent, 2);
            } catch (Exception ex) {
                // Any failure while creating the file or launching the camera ends in a toast
                // instead of a crash.
                ex.printStackTrace();
                MyApplication.showToast("Sorry, the camera could not be opened.", false, true);
            }
        }
    }

    /**
     * Clears the restore flag first, so the dialog is reopened at most once per saved state.
     */
    private void confirmSendPhoto() {
        restorePhotoDialog = false;
        if (selectedImageUri != null) {
            try {
                ContentResolver resolver = getActivity().getContentResolver();
                // The stream is opened and closed only to test that the URI is readable; an
                // IOException leads to the toast below and no dialog.
                InputStream stream = resolver.openInputStream(selectedImageUri);
                stream.close();
                ImageView imageView = new ImageView(getActivity());
                imageView.setAdjustViewBounds(true);
                imageView.setPadding(10, 10, 10, 10);
                imageView.setMaxHeight(200);
                imageView.setImageURI(selectedImageUri);
                imageView.setBackgroundResource(R.drawable.back_right);
                // The dialog is kept in photoDialog so onSaveInstanceState can dismiss it and mark
                // it for reopening.
                photoDialog = new AlertDialog.Builder(getActivity()).setTitle("Send photo?")
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The photo goes out as a text message with the resolver and URI
                                // attached, so ChatMessages can read the image data.
                                ChatMessages.sendTextMessage("Sent a Photo", chatRoomKey, myContactKey, acctId, roomId, getActivity().getContentResolver(), selectedImageUri);
                                photoDialog = null;
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                photoDialog = null;
                            }
                        })
                        .setView(imageView).show();
            } catch (final IOException e) {
                MyApplication.showToast("Sorry, this Photo is NOT accessible\nby Intelli IM.", false, true);
            }
        }
    }

    private void showParticipants() {
        // A null or empty participant set ends with a toast instead of a query.
        HashSet<Long> participants = ChatRooms.getGroupParticipants(chatRoomKey);
        if (participants == null || participants.size() == 0)
            MyApplication.showToast("There are no participants left", false, false);
        else {
            StringBuilder sql = new StringBuilder("select acctKey, statusOrder, name, contactKey _id, note, status, isFavorite, image, presenceTime from Contact where ");
            boolean first = true;
            // Keys are Longs appended as numbers. For {5, 9} the condition becomes "contactKey=5
            // or contactKey=9".
            for (Long contactKey : participants) {
                if (first)
                    first = false;
                else
                    sql.append(" or ");
                sql.append("contactKey=").append(contactKey);
            }
            sql.append(" order by name collate nocase");
            // The list view owns this cursor and closes it when detached from its window, that is,
            // when the dialog goes away.
            final Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql.toString(), null);
            if (cursor.getCount() == 0) {
                cursor.close();
                MyApplication.showToast("There are no participants left", true, false);
            }
            else {
                ListView listView = new ListView(getActivity()) {
                    @Override
                    protected void onDetachedFromWindow() {
                        cursor.close();
                        super.onDetachedFromWindow();
                    }
                };
                listView.setAdapter(new ContactListAdapter(getActivity(), cursor, "There are no participants left"));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Column 3 is contactKey, aliased as _id for the adapter.
                        if (cursor.moveToPosition(position)) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), ContactDetailsActivity.class);
                            intent.putExtra("args_contactKey", cursor.getLong(3));
                            startActivity(intent);
                        }
                    }
                });
                new AlertDialog.Builder(getActivity()).setTitle("Participants (" + cursor.getCount() + ")")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setView(listView).show();
            }
        }
    }

    void addParticipants() {
        HashSet<Long> participants = ChatRooms.getGroupParticipants(chatRoomKey);
        // Lists this account's buddies who are not already participants. For participants {5, 9}
        // the condition is "acctKey=<key> and contactKey!=5 and contactKey!=9 and isBuddy != 0".
        StringBuilder sql = new StringBuilder("select acctKey, statusOrder, name, contactKey _id, note, status, isFavorite, image, presenceTime from Contact where acctKey=").append(acctKey);
        for(Long contactKey : participants) {
            sql.append(" and contactKey!=").append(contactKey);
        }
        sql.append(" and isBuddy != 0 order by name collate nocase");
        final Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql.toString(), null);
        if (cursor.getCount() == 0) {
            cursor.close();
            MyApplication.showToast("There are no contacts to add", false, false);
        } else {
            ListView listView = new ListView(getActivity()) {
                @Override
                protected void onDetachedFromWindow() {
                    cursor.close();
                    super.onDetachedFromWindow();
                }
            };
            final ContactListAdapter listAdapter = new ContactListAdapter(getActivity(), cursor, "There are no contacts to add");
            listView.setAdapter(listAdapter);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The adapter keeps the checked ids itself; the OK handler reads them with
                    // getCheckedIds.
                    adapterView.setSelected(listAdapter.toggleChecked(id));
                }
            });
            new AlertDialog.Builder(getActivity()).setTitle("Select Contact(s) to Add")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HashSet<Long> contactKeys = listAdapter.getCheckedIds();
                    if (contactKeys != null) {
                        ArrayList<String> userIds = new ArrayList<String>();
                        HashSet<Long> groupParticipants = ChatRooms.getGroupParticipants(chatRoomKey);
                        for (Long contactKey : contactKeys) {
                            // A contact is sent only when it has a user id and was not already in
                            // the set, since HashSet.add returns false for keys already present.
                            String userId = Contact.getContactId(contactKey);
                            if (userId != null && groupParticipants.add(contactKey))
                                userIds.add(userId);
                        }
                        if (userIds.size() > 0) {
                            // The local participant list is saved before the add request goes to
                            // the server.
                            ChatRooms.updateGroupParticipants(chatRoomKey, groupParticipants);
                            MsgConfAddParticipantsReq addRequest = new MsgConfAddParticipantsReq();
                            addRequest.accountId = acctId;
                            addRequest.roomId = roomId;
                            addRequest.participants = userIds.toArray(new String[userIds.size()]);
                            SocketConnection.sendWithId(acctId, addRequest);
                            Toast.makeText(getActivity().getApplicationContext(), "Participant Add Request Sent", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }).setView(listView).show();
        }
    }

    public void onMessagesLoaded(Loader<Cursor> loader, Cursor cursor) {
        Log.i("adapter", "onLoadFinished");
        // swapCursor leaves the old cursor open, since the loader closes cursors it delivered. The
        // status line is refreshed with each new result.
        adapter.swapCursor(cursor);
        updateStatusText(null);
    }

    public void updateMenuIcons(MenuItem first, MenuItem second) {
        if (first != null && second != null) {
            // Conference rooms show a group icon and the add-participant item. One-to-one rooms
            // show the contact's picture, or a default person icon when none decodes, and hide the
            // second item.
            if (roomId.startsWith("conf:")) {
                first.setIcon(R.drawable.social_group);
                first.setTitle("View Participants");
                second.setVisible(true);
            } else {
                byte[] image = Contact.getImage(acctKey, roomId);
                Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null)
                    first.setIcon(R.drawable.social_person);
                else {
                    first.setIcon(new BitmapDrawable(getResources(), bitmap));
                }
                second.setVisible(false);
            }
            first.setVisible(true);
        }
    }

    /**
     * In a conference the button lists participants; otherwise it opens the details of the contact
     * whose id is the room id.
     */
    void showContactDetails() {
        if (isConference)
            showParticipants();
        else {
            Intent contactIntent = new Intent(getActivity(), ContactDetailsActivity.class);
            contactIntent.putExtra("args_contactKey", Contact.findContactKey(acctKey, roomId));
            startActivity(contactIntent);
        }
    }

    public void updateStatusText(MsgConfComposingState request) {
        final String statusText;
        // Typing beats everything else. When not typing, a conference shows "Group: <title>" and a
        // one-to-one room shows the contact's status.
        if (request != null && request.composing)
            if (request.senderId == null)
                statusText = "Typing...";
            else
                statusText = "Typing: " + Contact.getNameOrUri(acctKey, request.senderId);
        else if (isConference)
            statusText = "Group: " + getActivity().getTitle();
        else
            statusText = getActivity().getTitle() + " is " + Contact.getStatusText(acctKey, roomId);
        // The text is posted to the UI thread because the static callbacks can run on other
        // threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatRoomFragment.this.statusText.setText(statusText);
            }
        });
    }

    public void showConfStatus(final MsgConfState request) {
        // A state with no name falls back to the normal status line.
        if (request == null || request.stateName == null)
            updateStatusText(null);
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatRoomFragment.this.statusText.setText(request.stateName);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("onCreateView", "onCreateView");
        // onActivityCreated uses these views later, so they must be found here first.
        View view = inflater.inflate(R.layout.chat_screen, container, false);
        statusText = view.findViewById(R.id.statusText);
        messageList = view.findViewById(R.id.messageList);
        messageInput = view.findViewById(R.id.sendMessage);
        sendButton = view.findViewById(R.id.sendButton);
        actionButton = view.findViewById(R.id.actionButton);

        // the text watcher is attached once, after the first layout pass
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                view.removeOnLayoutChangeListener(this);
                Log.i("onCreateView", "listener");
                messageInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // From Lollipop on, the send button is hidden and shown with a circular
                        // reveal; older versions simply toggle its visibility.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (sendButton.getVisibility() == View.INVISIBLE)
                                Log.i("onCreateView", "invisible");
                            // Emptying the input shrinks the clip circle from the button's width
                            // to zero, and the button is made invisible only when the animation
                            // ends.
                            if (s.toString().isEmpty()) {
                                {
                                    View myView = getActivity().findViewById(R.id.sendButton);
                                    // get the center for the clipping circle
                                    int cx = myView.getWidth() / 2;
                                    int cy = myView.getHeight() / 2;

                                    // get the initial radius for the clipping circle
                                    float initialRadius = myView.getWidth();

                                    // create the animation (the final radius is zero)
                                    Animator anim =
                                            ViewAnimationUtils.createCircularReveal(myView, cx, cy, initialRadius, 0);
                                    anim.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            myView.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    // make the view invisible when the animation is done

                                    // start the animation
                                    anim.start();
                                }
                            } else if (sendButton.getVisibility() == View.INVISIBLE) {
                                Log.i("onCreateView", "animation");
                                View myView = getActivity().findViewById(R.id.sendButton);
                                // get the center for the clipping circle
                                int cx = myView.getWidth() / 2;
                                int cy = myView.getHeight() / 2;

                                // get the final radius for the clipping circle
                                float finalRadius = Math.max(myView.getWidth(), myView.getHeight());

                                // create and start the animation for the circular reveal
                                Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
                                myView.setVisibility(View.VISIBLE);
                                anim.start();

                            }
                        } else {
                            // Older versions hide the button for empty text and show it otherwise.
                            if (s.toString().isEmpty()) {
                                sendButton.setVisibility(View.INVISIBLE);
                            } else {
                                sendButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typing starts once the text is longer than three characters and stops
                        // once it drops back to three or fewer. For example, going from "abc" to
                        // "abcd" sends true, and deleting back to "abc" sends false.
                        if (! typingSent && s.length() > 3)
                            sendComposingState(true);
                        else if (typingSent && s.length() <= 3)
                            sendComposingState(false);
                    }
                });
            }
        });

        return view;
    }

    // called after oncreateView
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The formats follow the device's locale and 12 or 24 hour setting; bindView uses them for
        // row headers.
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        Bundle args = getArguments();
        chatRoomKey = args.getLong("chatRoomKey", 0);
        chatRoomKeyString = Long.toString(chatRoomKey);
        // One query joins the room with its account to get the title and the keys every send and
        // callback uses.
        Cursor chatData = DatabaseHelper.getDatabase().rawQuery("select r.name, a.myContactKey, a.acctId, r.roomId, a.acctKey from ChatRoom r, Account a "
                + "where r.acctKey=a.acctKey and r.roomKey=?", new String[] {chatRoomKeyString});
        if (chatData.moveToNext()) {
            myContactKey = chatData.getLong(1);
            acctId = chatData.getLong(2);
            roomId = chatData.getString(3);
            getActivity().setTitle(chatData.getString(0));
            acctKey = chatData.getLong(4);
        }
        chatData.close();
        // A room id starting with "conf:" marks a group conference, which changes sender headers,
        // the status text and the contact button.
        isConference = roomId.startsWith("conf:");
        // The adapter starts without a cursor; loader 0 supplies one through onLoadFinished.
        adapter = new ChatMessageAdapter(getActivity(), null, true);
        messageList.setAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);

        sendButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        // Menu items exist only when hosted by ConversationListActivity.
        if (getActivity() instanceof ConversationListActivity) {
            ConversationListActivity crActivity = (ConversationListActivity) getActivity();
            updateMenuIcons(crActivity.contactDetailsItem, crActivity.addParticipantItem);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.i("adapter", "onCreateLoader");
        // The provider URI is the content URI with the room key appended, so only this room's
        // messages load.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(ChatMessagesProvider.CONTENT_URI, chatRoomKeyString), null, null, null, null);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor newCursor) {
        onMessagesLoaded(cursorLoader, newCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        Log.i("adapter", "onLoaderReset");
        // Dropping the cursor here stops the adapter from touching a cursor the loader is about to
        // close.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(View view) {
        if (view == sendButton) {
            // Empty input is ignored. After sending, the box is cleared and the typing flag reset.
            int length = messageInput.getText().toString().length();
            if (length > 0) {
                ChatMessages.sendTextMessage(messageInput.getText().toString(), chatRoomKey, myContactKey, acctId, roomId, null, null);
                messageInput.setText("");
                typingSent = false;
            }
        } else if (view == actionButton) {
            // Camera availability is checked each time the dialog opens and stored so the item
            // click handler can map indexes.
            cameraAvailable = MyApplication.canHandleIntent(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE);
            new AlertDialog.Builder(getActivity()).setTitle("Select Action").setItems(cameraAvailable ? cameraMenuItems : menuItemsNoCamera, this)
                    .setNegativeButton ("Cancel", this).show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Indexes shift by one without a camera. For example, item 0 is "Choose Photo to Send"
        // when no camera app exists.
        if (cameraAvailable && which == 0)
            takePhoto();
        else if (cameraAvailable && which == 1 || ! cameraAvailable && which == 0)
            pickPhoto();
        else if (cameraAvailable && which == 2 || ! cameraAvailable && which == 1)
            shareLocation();
        else if (cameraAvailable && which == 3 || ! cameraAvailable && which == 2) {
            // The invite is sent as an ordinary text message in this room.
            String invite = "I am using Intelli IM. Here are the links for Android: http://play.google.com/store/apps/details?id=com.example.intelliim.android and iOS: http://itunes.apple.com/app/intelli-im/id000000000?ls=1&mt=8";
            ChatMessages.sendTextMessage(invite, chatRoomKey, myContactKey, acctId, roomId, null,  null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The draft is saved before the activity may be recreated.
        ChatRooms.updateDraftMessage(chatRoomKey, messageInput.getText().toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from pickPhoto and 2 from takePhoto; a cancelled result sends
        // nothing.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            // A picked photo comes in the intent's data, and a camera
            // photo is read from the file prepared in takePhoto.
            selectedImageUri = requestCode == 1 ? data.getData() : pendingPhotoUri;
            confirmSendPhoto();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        // Hides this room's menu items and restores the default title when the fragment leaves a
        // ConversationListActivity.
        if (getActivity() instanceof ConversationListActivity) {
            ConversationListActivity chatRoomActivity = (ConversationListActivity) getActivity();
            if (chatRoomActivity.contactDetailsItem != null)
                chatRoomActivity.contactDetailsItem.setVisible(false);
            if (chatRoomActivity.addParticipantItem != null)
                chatRoomActivity.addParticipantItem.setVisible(false);
            // The title goes back to the app's name.
            getActivity().setTitle("Intelli IM");
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Remembers whether the dialog was open, then dismisses it so its window does not outlive
        // the activity; onResume rebuilds it from the static selectedImageUri.
        restorePhotoDialog = photoDialog != null && photoDialog.isShowing();
        if (photoDialog != null) {
            photoDialog.dismiss();
            photoDialog = null;
        }
    }

    @Override
    public void onPause() {
        Log.i("stop", "pause");
        // Clearing activeInstance stops the static callbacks from reaching a fragment that is
        // leaving the screen; an open typing state is closed with a final false.
        activeInstance = null;
        if (typingSent)
            sendComposingState(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Saves whatever is typed, empty text included, so onResume can restore it.
        ChatRooms.updateDraftMessage(chatRoomKey, messageInput.getText().toString());
        Log.i("stop", "stopped");
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. Code 1 resumes location sharing, 3 the camera and 4
        // the picker.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1)
                shareLocation();
            else if (requestCode == 2)
                takePhoto();
            else if (requestCode == 3)
                takePhoto();
            else if (requestCode == 4)
                pickPhoto();
        }
    }

    @Override
    public void onResume() {
        // activeInstance is set before the status refresh so callbacks arriving from now on reach
        // this room.
        activeInstance = this;
        updateStatusText(null);
        if (restorePhotoDialog)
            confirmSendPhoto();
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) chatRoomKey);
        String messageText = ChatRooms.getDraftMessage(chatRoomKey);
        // A saved draft is put back with the cursor at its end, and the send button is shown
        // because the input now has text.
        if (messageText != null && ! messageText.isEmpty()) {
            Log.i("draft", messageText);
            Log.i("draft", "not null");
            messageInput.setText(messageText);
            messageInput.setSelection(messageInput.getText().length());
            sendButton.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }
}
