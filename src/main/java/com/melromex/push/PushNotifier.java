/*
 * Posts a system notification for a push and then broadcasts the push within the app. show starts
 * a NotifyTask on the thread pool. Its doInBackground creates the notification channel where
 * needed and picks a layout by the push's style, downloading images over the network on that
 * background thread. It then posts the notification and sends the push values as a package-scoped
 * broadcast. Every variant ends in finishNotification, so a tap opens PushActivity on top of the
 * target activity's parent stack. A static counter gives each task its own request id, used both
 * as the notification id and as the PendingIntent request code.
 */
package com.melromex.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melromex.commons.AppUtils;
import com.melromex.model.Push;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class PushNotifier  {

    private final Context context;
    /**
     * Set from the constructor's iconResource and used only as each notification's small icon; the
     * notify call uses requestId instead.
     */
    final int notificationId;
    private final Push push;
    private final Class<?> targetActivity;
    private final NotificationManager notificationManager;
    /**
     * Seeded with the current time truncated to int, which may be negative. incrementAndGet is
     * atomic, so concurrent tasks never share a value short of a full 2^32 wrap, and past
     * Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    private static final AtomicInteger nextRequestId = new AtomicInteger((int) System.currentTimeMillis());

    public PushNotifier(Context context, int iconResource, Push push, Class<?> targetActivity) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationId = iconResource;
        this.push = push;
        this.targetActivity = targetActivity;

    }

    /**
     * Returns at once; the notification appears when the task finishes in the background.
     */
    public void show() {
        executeTask(new NotifyTask());
    }

    /**
     * Executes an asynchronous task with executeOnExecutor on HONEYCOMB and above,
     * otherwise executes with the regular execute method.
     */
    private <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task, P... params) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool keeps a
        // slow image download for one push from delaying the next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    @SuppressWarnings("deprecation")
    public class NotifyTask extends AsyncTask<Void, Void, Void> {
        /**
         * Read from the push once in the constructor, on the calling thread, and switched on in
         * doInBackground.
         */
        int style = 0;
        /**
         * Taken from the shared counter when the task is created. Being distinct per task, it
         * makes notifications stack instead of replacing each other and lets each PendingIntent
         * keep its own extras.
         */
        final int requestId = nextRequestId.incrementAndGet();

        public NotifyTask() {
            style = push.getStyle();
        }

        /**
         * Title plus one line of message; auto-cancel removes the notification when it is tapped.
         */
        private Notification buildBasicNotification(String channelId) {
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(notificationId);
            builder.setAutoCancel(true);
            builder.setContentText((CharSequence) push.getMessage());
            builder.setContentTitle(push.getTitle());
            return finishNotification(builder);
        }

        /**
         * Used for style 1: the collapsed view shows the short message and the expanded view shows
         * getMessageL as big text.
         */
        private Notification buildTextNotification(String channelId) {


            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(notificationId);
            builder.setAutoCancel(true);
            builder.setContentTitle(push.getTitle());
            builder.setContentText((CharSequence) push.getMessage());

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            builder.setStyle(style);

            style.setBigContentTitle(push.getTitle());
            style.bigText(push.getMessageL());
            style.setSummaryText(push.getMessage());

            // Show the push image as large icon
            if(AppUtils.isNotEmpty(push.getImage())) {
                // A failed download leaves the notification without a large icon instead of
                // failing the whole notification.
                try {
                    builder.setLargeIcon(loadImage(push.getImage()));
                } catch (Exception e) {
                }
            }

            return finishNotification(builder);
        }


        /**
         * Used for style 2 with a bitmap that doInBackground already downloaded; the same bitmap
         * is later put into the broadcast.
         */
        private Notification buildBigPictureNotification(Bitmap bmp, String channelId) {
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(notificationId);
            builder.setAutoCancel(true);
            builder.setContentTitle(push.getTitle());
            builder.setContentText((CharSequence) push.getMessage());

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(push.getTitle());
            bigPictureStyle.setSummaryText(push.getMessage());
            bigPictureStyle.bigPicture(bmp);
            builder.setStyle(bigPictureStyle);

            if(AppUtils.isNotEmpty(push.getImage())) {
                try {
                    builder.setLargeIcon(loadImage(push.getImage()));
                } catch (Exception e) {
                }
            }

            return finishNotification(builder);
        }

        /** Downloads and decodes the image at url, closing the stream it read. */
        private Bitmap loadImage(String url) throws Exception {
            // For an http or https URL, getContent yields an InputStream. decodeStream returns
            // null when the data is not an image, so callers can get a null bitmap without an
            // exception.
            InputStream in = (InputStream) new URL(url).getContent();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }

        /**
         * Every variant goes through here, so tapping any of them opens PushActivity.
         */
        private Notification finishNotification(
                final NotificationCompat.Builder builder) {

            final Intent notificationIntent = new Intent(context, PushActivity.class);

            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // addParentStack reads targetActivity's declared parents from the manifest, so Back
            // from PushActivity leads to those parents.
            stackBuilder.addParentStack(targetActivity);
            stackBuilder.addNextIntent(notificationIntent);
            // The extras go on before getPendingIntent is called, which is when the intents are
            // captured.
            push.putValuesAnaltics(notificationIntent);
            // Using requestId as the request code keeps this PendingIntent apart from those of
            // earlier pushes, whose otherwise matching intents would be reused.
            builder.setContentIntent(stackBuilder.getPendingIntent(requestId, PendingIntent.FLAG_MUTABLE));
            Notification notification = builder.build();
            return notification;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Every push shares one channel; creating it again with the same id changes nothing.
            String channancelName = "push";
            String cancelTag = "Notifications";

            // Channels exist only from Android O; earlier versions ignore the channel id given to
            // the builders.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel =
                        new NotificationChannel(channancelName, cancelTag, NotificationManager.IMPORTANCE_HIGH);


                // Register the channel with the system
                notificationManager.createNotificationChannel(channel);
            }

            Notification notification = new Notification();
            Bitmap bmp = null;
            // Styled layouts are tried only above API 15; older versions always get the basic one.
            if (Build.VERSION.SDK_INT > 15) {
                // 0 or any unknown value gives basic. 1 gives big text when getMessageL is not
                // empty. 2 gives big picture when getImageL is not empty and its download does not
                // throw. Every other case falls back to basic.
                switch (style) {
                    case 0:
                        notification = buildBasicNotification(channancelName);
                        break;

                    case 1:

                        if(AppUtils.isNotEmpty(push.getMessageL())) {
                            notification = buildTextNotification(channancelName);
                        }else {
                            notification = buildBasicNotification(channancelName);
                        }
                        break;

                    case 2:

                        if(AppUtils.isNotEmpty(push.getImageL())){

                            try {
                                bmp = loadImage(push.getImageL());
                            }catch (Exception e){
                                // no picture, no big picture notification
                                notification = buildBasicNotification(channancelName);
                                break;
                            }

                            try {
                                notification = buildBigPictureNotification(bmp, channancelName);
                            }catch (Exception e){
                            }

                        }else {
                            notification = buildBasicNotification(channancelName);
                        }
                        break;
                    default:
                        notification = buildBasicNotification(channancelName);
                        break;
                }
            } else {
                notification = buildBasicNotification(channancelName);
            }



            // The OR keeps flags already set and adds the device's default light, sound and
            // vibration.
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // requestId doubles as the notification id, so each push shows as its own entry.
            notificationManager.notify(requestId, notification);

            // Broadcast the push within the app, keyed by the package name
            Intent broadcastIntent = new Intent(context.getPackageName());
            // setPackage limits delivery to receivers in this app. bmp is the big picture when
            // style 2 loaded one, otherwise null.
            broadcastIntent.setPackage(context.getPackageName());
            push.putValuesBroadcast(broadcastIntent, bmp, true);
            context.sendBroadcast(broadcastIntent);

            return null;
        }
    }
}
