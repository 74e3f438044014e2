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
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.db.dao.ChannelDaoImpl;
import app.epg.model2.Program;

import br.com.teltania.core.persistence.DatabaseHelper;
import br.com.teltania.iptv.R;
import br.com.teltania.oletv.MainActivity;

import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * Update service which creates a recommendation card for each recommended channel.
 */
public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = "UpdateRecommendationsService";

    /**
     * IntentService runs onHandleIntent on one worker thread with this name, handling intents one
     * at a time.
     */
    public UpdateRecommendationsService() {
        super("RecommendationService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d(TAG, "Updating recommendation cards");
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        // Cancels all previously added notifications
        notificationManager.cancelAll();

        DatabaseHelper database = DatabaseHelper.build(this);

        final int cardWidth = 320;
        final int cardHeight = 180;
        int count = 0;
        ChannelDaoImpl channelDao = (ChannelDaoImpl) database.channelDao();
        List<Program> programs = channelDao.getRecentlyWatched();
        for (Program program : programs) {
            Log.d(TAG, "Recommendation - " + program.name);

            // From API 26, every notification needs a channel. One channel is made per program id;
            // creating one that already exists only updates its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = Integer.toString(program.id);
                String categoryName = program.name;
                NotificationChannel channel = new NotificationChannel(channelId, categoryName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            String channelId = Integer.toString(program.id);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            notificationBuilder.setContentTitle(program.name);
            notificationBuilder.setContentText("Assista ao vivo na Aurora Play");
            // Earlier list entries get higher priority. With 3 programs the values are 3, 2, 1.
            notificationBuilder.setPriority(programs.size() - count);
            notificationBuilder.setLocalOnly(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setColor(getResources().getColor(R.color.colorPrimary));
            notificationBuilder.setCategory(Notification.CATEGORY_RECOMMENDATION);

            File logoFile = null;
            if (program.iconId != null) {
                File logoDir = new File(getFilesDir(), "channel_icons");
                logoFile = new File(logoDir, program.iconId);
            }
            Bitmap logoImage;
            // Falls back to the built-in radio or channel icon when there is no icon id, no file,
            // or the file does not decode.
            if(logoFile != null && logoFile.exists()) {
                logoImage = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            } else {
                logoImage = null;
            }
            if (logoImage == null) {
                if (program.isRadio())
                    logoImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel_radio);
                else
                    logoImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel);
            }
            Bitmap card = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
            // The logo is scaled to 140x140 and centred on the 320x180 card: (320 - 140) / 2 = 90
            // from the left, 20 from the top.
            logoImage = Bitmap.createScaledBitmap(logoImage, 140, 140, true);
            Canvas canvas = new Canvas(card);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(logoImage, 90, 20, null);

            // Shrinks the card to the maximum large icon size on older platforms
            notificationBuilder.setLargeIcon(card);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round);

            Intent channelIntent = new Intent(this, MainActivity.class);
            // The program id in the action keeps intents for different programs distinct, since
            // PendingIntent matching ignores extras.
            channelIntent.setAction("br.com.teltania.RECOMMENDATION_CHANNEL." + program.id);
            channelIntent.putExtra("channelId", program.id);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    (int) System.currentTimeMillis(), channelIntent, 0);

            notificationBuilder.setContentIntent(pendingIntent);

            // Create a notification from the builder and publish it
            Notification notification = new NotificationCompat.BigPictureStyle(notificationBuilder).build();
            // The program id doubles as the notification id, so each program has one card.
            // cancelAll above removes the previous set.
            notificationManager.notify(program.id, notification);
            count++;
        }
    }
}
