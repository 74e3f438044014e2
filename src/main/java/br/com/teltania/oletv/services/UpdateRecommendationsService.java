package br.com.teltania.oletv.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;

import b.f.e.e_2;
import b.f.e.f;

import app.db.dao.ChannelDaoImpl;
import app.epg.model2.Program;

import br.com.teltania.core.persistence.DatabaseHelper;
import br.com.teltania.iptv.R;
import br.com.teltania.oletv.MainActivity;

import d.c.a.a.i1.o;

import java.io.File;
import java.util.List;

/**
 * Update service which creates a recommendation card for each recommended channel.
 */
public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = "UpdateRecommendationsService";

    public UpdateRecommendationsService() {
        super("RecommendationService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        o.a(TAG, "Updating recommendation cards");
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        // Cancels all previously added notifications
        notificationManager.cancelAll();

        DatabaseHelper mDatabase = DatabaseHelper.build(this);

        final int cardWidth = 320;
        final int cardHeight = 180;
        int count = 0;
        ChannelDaoImpl programDao = (ChannelDaoImpl) mDatabase.getChannelDao();
        List<Program> programs = programDao.getRecentlyWatched();
        for (Program program : programs) {
            o.a(TAG, "Recommendation - " + program.subtitle);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = Integer.toString(program.channelNumber);
                String categoryName = program.subtitle;
                NotificationChannel channel = new NotificationChannel(channelId, categoryName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            String channelId = Integer.toString(program.channelNumber);
            f notificationBuilder = new f(getApplicationContext(), channelId);
            notificationBuilder.d = f.a(program.subtitle);
            notificationBuilder.e = f.a("Assista ao vivo na Aurora Play");
            notificationBuilder.l = programs.size() - count;
            notificationBuilder.x = true;
            notificationBuilder.N.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationBuilder.C = getResources().getColor(R.color.colorPrimary);
            notificationBuilder.A = Notification.CATEGORY_RECOMMENDATION;

            File logoFile = null;
            if (program.channelName != null) {
                File logoDir = new File(getFilesDir(), "channel_icons");
                logoFile = new File(logoDir, program.channelName);
            }
            Bitmap logoImage;
            if(logoFile != null && logoFile.exists()) {
                logoImage = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            } else {
                logoImage = null;
            }
            if (logoImage == null) {
                if (program.isSeekable())
                    logoImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel_radio);
                else
                    logoImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel);
            }
            Bitmap card = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
            logoImage = Bitmap.createScaledBitmap(logoImage, 140, 140, true);
            Canvas canvas = new Canvas(card);
            canvas.drawColor(0xffffffff);
            canvas.drawBitmap(logoImage, 90, 20, null);

            // Shrinks the card to the maximum large icon size on older platforms
            if (card != null && Build.VERSION.SDK_INT < 27) {
                Resources resources = notificationBuilder.a_5.getResources();
                int maxWidth = resources.getDimensionPixelSize(b.f.b_2.compat_notification_large_icon_max_width);
                int maxHeight = resources.getDimensionPixelSize(b.f.b_2.compat_notification_large_icon_max_height);
                if (card.getWidth() > maxWidth || card.getHeight() > maxHeight) {
                    double scale = Math.min((double) maxWidth / Math.max(1, card.getWidth()),
                            (double) maxHeight / Math.max(1, card.getHeight()));
                    card = Bitmap.createScaledBitmap(card, (int) Math.ceil(card.getWidth() * scale),
                            (int) Math.ceil(card.getHeight() * scale), true);
                }
            }
            notificationBuilder.i = card;
            notificationBuilder.N.icon = R.mipmap.ic_launcher_round;

            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.setAction("br.com.teltania.RECOMMENDATION_CHANNEL." + program.channelNumber);
            intent2.putExtra("channelId", program.channelNumber);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    (int) System.currentTimeMillis(), intent2, 0);

            notificationBuilder.f = pendingIntent;

            // Create a notification from the builder and publish it
            Notification notification = null;
            f styledBuilder = new e_2(notificationBuilder).a;
            if (styledBuilder != null) {
                notification = styledBuilder.a();
            }
            notificationManager.notify(program.channelNumber, notification);
            count++;
        }
    }
}
