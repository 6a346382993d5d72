package fr.quavinia.android.pendulesncf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;

public class PenduleWidget extends AppWidgetProvider
{
  // Un drapeau indiquant si le service a été démarré
  public static Boolean serviceStarted = false;

  // Indicateur indiquant qu'au moins un widget est actif sur l'écran d'accueil
  public static boolean hasActiveWidgets = false;

  // Indique qu'un dessin de l'horloge est en cours
  public static boolean isDrawing = false;
  private static Context appContext;
  private static final Map<Integer, Integer> widgetTypes = new HashMap<>();
  private static final Map<Integer, Integer> transparencies = new HashMap<>();
  private static final Map<Integer, String> timeZones = new HashMap<>();
  private static final Map<Integer, Integer> widgetStates = new HashMap<>();
  private static final Map<Integer, RemoteViews> remoteViews = new HashMap<>();
  static final Map<Integer, Boolean> settingsVisible = new HashMap<>();
  // One timer serves every tap's reset, so no tap leaves a thread behind
  private static final Timer flagResetTimer = new Timer();

  private static boolean boundsDirty;
  private static int dialWidth;
  private static int dialHeight;
  private static Drawable dialDrawable;
  private static Drawable hourHandDrawable;
  private static Drawable minuteHandDrawable;
  private static Drawable secondHandDrawable;
  private static Canvas clockCanvas;
  private static Bitmap clockBitmap;

  private static long dayMillis;
  private static int seconds;
  private static int millis;
  private static int minutes;
  private static int hours;

  private static void drawClock(int widgetId)
  {
    // Vous ne pouvez pas dessiner deux fois en même temps (ou à peu près)
    if (isDrawing) return;
	  isDrawing = true;

    // Les limites des dessins ne sont recalculées que si elles ont été marquées à refaire
    boolean newBounds = false;
    if (boundsDirty)
    {
      newBounds = true;
      boundsDirty = false;
    }

    // updateWidget must have stored entries for this id first. Unboxing a missing entry throws
    // NullPointerException.
    int transparency = transparencies.get(widgetId);
    int widgetType = widgetTypes.get(widgetId);

    // Copie locale de l'état courant
    int w = dialWidth;
    int h = dialHeight;
    Drawable db = dialDrawable;
    Drawable ha = hourHandDrawable;
    Drawable ma = minuteHandDrawable;
    Drawable sa = secondHandDrawable;
    int xc = w / 2;
    int yc = h / 2;
    	
    int dw = db.getIntrinsicWidth();
    int dh = db.getIntrinsicHeight();
      
    boolean scaled = false;
    if (w < dw || h < dh)
    {
      scaled = true;

      // Scales the whole drawing to fit while keeping the aspect ratio. A 200-pixel canvas for a
      // 400-pixel dial gives 0.5.
      float scale = Math.min((float) w / (float) dw, (float) h / (float) dh);
      clockCanvas.save();
      clockCanvas.scale(scale, scale, xc, yc);
    }

    if (transparency < 255)
    {
      db.setAlpha(transparency);
      // Hands are kept more opaque than the dial. With 128 the dial gets 128 and the hands 168,
      // 178 and 188. Once 128+60 would reach 255, all hands are drawn fully opaque.
      if (transparency + 60 < 255)
      {
        ha.setAlpha(transparency + 40);
        ma.setAlpha(transparency + 50);
        sa.setAlpha(transparency + 60);
      }
      else
      {
        ha.setAlpha(255);
        ma.setAlpha(255);
        sa.setAlpha(255);
      }
    }

    if (newBounds)
    {
      // Centrer le cadran dans le canevas
      int ddw = dw / 2;
      int ddh = dh / 2;
      db.setBounds(xc - ddw, yc - ddh, xc + ddw, yc + ddh);
    }

    // Dessiner le cadran
    db.draw(clockCanvas);

    // Les aiguilles tournent autour du centre du cadran
    clockCanvas.save();

    // Valeurs d'inclinaison (en degrés)
    float hrLean = 0.0f;
    float minLean = 0.0f;
    float secLean = 0.0f;
      
    // Mouvement continu des trois aiguilles
    if (widgetType == 0) {
        // The rates are degrees per millisecond: 360/3,600,000 for minutes, 360/43,200,000 for
        // hours and 360/60,000 for seconds. At 03:00:00.000 the hour hand is at 90°. The minute
        // angle is a multiple of 360, which rotate() accepts.
        minLean = 0.0001f * dayMillis;
        hrLean = dayMillis * 8.333333e-06f;
        secLean = dayMillis * 0.006f;
      }
      else
        // L'aiguille des secondes fait le tour en 58,8 s puis s'arrête ; les minutes et les heures avancent d'un coup en fin de minute
        if (widgetType == 1) {
          // This branch covers the time before 58.8 s into the minute. From 58.8 s to 60 s the
          // second hand stays at 0° while the minute change plays out below.
          if (((seconds < 58 || millis < 800) && (seconds < 59)) || seconds >= 60)
          {
            hrLean = 0.5f * ((hours * 60) + minutes);
            minLean = 6.0f * minutes;
            // 0.006122449 is 360/58800, so the hand sweeps a full turn in 58.8 s. The 1200 ms
            // offset holds it at 0 for about the first second. At 58.799 s it gives 58*1020.4 -
            // 1200 + 799 ≈ 58783 ms, or about 359.9°.
            secLean = 0.006122449f * (seconds * 60.0f / 58.8f * 1000.0f - 1200.0f + millis);
            if (secLean < 0) {
              secLean = 0;
            }
          }
          else
          {
            if (seconds < 59 || millis < 500)
            {
              hrLean = 0.5f * ((hours * 60) + minutes);
              minLean = 6.0f * minutes;
            }
            else
            {
              // In the last 500 ms the minute hand gains 0.012*500 = 6°, one minute. The hour hand
              // gains 0.001*500 = 0.5°, so both land on the next minute as the clock rolls over.
              minLean = 6.0f * minutes + 0.012f * (millis - 500);
              hrLean = 0.5f * ((hours * 60) + minutes) + 0.001f * (millis - 500);
            }
          }
			}
			else
          // L'aiguille des secondes fait le tour en 59,95 s ; les minutes et les heures avancent en fin de minute
          if (widgetType == 2)
          {
            hrLean = 0.5f * ((hours * 60) + minutes);
            minLean = 6.0f * minutes;
            // During the last 150 ms of the minute the minute hand gains 0.04*150 = 6° and the
            // hour hand gains 150/300 = 0.5°.
            if (seconds >= 59 && millis >= 850 && seconds < 60) {
              minLean += 0.04f * (millis - 850);
              hrLean += (1.0f / 300.0f) * (millis - 850);
            }

            // 0.006005004 is 360/59950, so one turn takes 59.95 s. The -50 ms offset holds the
            // hand at 0 briefly after the minute starts.
            secLean = 0.006005004f * (seconds * 60.0f / 59.95f * 1000.0f - 50.0f + millis);
            // From 59.95 s the hand is reset to the top to wait for the new minute.
            if (secLean < 0 || (seconds >= 59 && millis >= 950 && seconds < 60)) {
              secLean = 0;
            }
          }

          // Tourner l'aiguille des heures
          clockCanvas.rotate(hrLean, xc, yc);
          if (newBounds)
          {
            int haw = ha.getIntrinsicWidth() / 2;
            int hah = ha.getIntrinsicHeight();
            // The pivot sits 72% down the hour hand image, so that point is placed on the dial
            // centre before rotating. The minute and second hands use 78.38% and 78%.
            ha.setBounds(xc - haw, yc - (int) (0.72d * hah), xc + haw, yc + (int) (0.28d * hah));
          }

          ha.draw(clockCanvas);
          clockCanvas.restore();

          // Tourner l'aiguille des minutes
          clockCanvas.save();
          clockCanvas.rotate(minLean, xc, yc);
          if (newBounds)
          {
            int maw = ma.getIntrinsicWidth() / 2;
            int mah = ma.getIntrinsicHeight();
            ma.setBounds(xc - maw, yc - (int) (0.7838d * mah), xc + maw, yc + (int) (0.2162d * mah));
          }

          ma.draw(clockCanvas);
          clockCanvas.restore();

          // Tourner l'aiguille des secondes
          clockCanvas.save();
          clockCanvas.rotate(secLean, xc, yc);
          if (newBounds)
          {
            int saw = sa.getIntrinsicWidth() / 2;
            int sah = sa.getIntrinsicHeight();
            sa.setBounds(xc - saw, yc - (int) (0.78d * sah), xc + saw, yc + (int) (0.22d * sah));
          }

          sa.draw(clockCanvas);
          clockCanvas.restore();
      
          clockCanvas.save();
      
          // Restaurer l'opacité des images à sa valeur d'origine, si elle a été modifiée
          if (transparency < 255)
          {
            // The drawables are shared static fields, so they are left opaque for the next draw.
            db.setAlpha(255);
            ha.setAlpha(255);
            ma.setAlpha(255);
            sa.setAlpha(255);
          }

          if (scaled) clockCanvas.restore();
          hasActiveWidgets = true;
          isDrawing = false;
  }

  // Envoie le broadcast « ManualStarter »
  public static void sendManualStarter(Context context)
  {
    Intent broadcastIntent = new Intent("ManualStarter");

    // Inclure les paquets arrêtés ; seuls les récepteurs enregistrés dynamiquement reçoivent ce broadcast
    broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    broadcastIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

    context.sendBroadcast(broadcastIntent);
  }
  
  // Démarre le service d'arrière-plan s'il n'est pas déjà lancé
  public static void startBackgroundService(Context context)
  {
    if (context != null) appContext = context;

    PendingIntent servicePendingIntent = createServicePendingIntent(); 

    // Aucun PendingIntent existant : le service n'est pas lancé
    if (appContext != null && servicePendingIntent == null)
    {
      // The flag is set before the start attempt. It stays true even if starting throws, so
      // onAppWidgetOptionsChanged will not try again.
      serviceStarted = true;

      Intent serviceIntent = new Intent(context, WidgetService.class);
      serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      try
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
          // On Android 8 and later, a service started this way must call startForeground within a
          // few seconds.
          context.startForegroundService(serviceIntent);
        }
        else
        {
          // Avant Android 8, démarrage du service classique
          serviceIntent = new Intent(context, WidgetServiceKitKat.class);
          serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          context.startService(serviceIntent);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      sendManualStarter(context);
    }
  }

  // Renvoie le PendingIntent existant du service, ou null s'il n'existe pas
  private static PendingIntent createServicePendingIntent()
  {
    Intent testServiceIntent = new Intent(appContext, WidgetService.class);
    PendingIntent testServicePendingIntent;
    // FLAG_NO_CREATE only looks up an existing PendingIntent and never creates one. The component,
    // request code 0 and kind must match the ones used when it was made. Android 4.1 to 7.1 checks
    // the KitKat service, 8 and later checks a foreground service, and the rest checks a
    // broadcast.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      Intent intent = new Intent(appContext, WidgetServiceKitKat.class);
      testServicePendingIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
    }
    else
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      testServicePendingIntent = PendingIntent.getForegroundService(appContext, 0, testServiceIntent, PendingIntent.FLAG_NO_CREATE);
    }
    else
    {
      testServicePendingIntent = PendingIntent.getBroadcast(appContext, 0, testServiceIntent, PendingIntent.FLAG_NO_CREATE);
    }
    return testServicePendingIntent;
  }

  // Redessine l'horloge du widget dans le bitmap
  private static void refreshClock(int appWidgetId)
  {
    // Mettre à jour l'heure
    updateTime(appWidgetId);
    // Nettoyer le bitmap
    clockBitmap.eraseColor(Color.TRANSPARENT);
    // Dessiner une horloge
    drawClock(appWidgetId);
    RemoteViews updateView = remoteViews.get(appWidgetId);
    updateView.setImageViewBitmap(R.id.pendule, clockBitmap);
    remoteViews.put(appWidgetId, updateView);
  }
  
  private static void updateTime(int appWidgetId)
  {
    // Les limites des dessins seront recalculées au prochain dessin
    boundsDirty = true;

    // Obtenir l'heure courante du fuseau horaire du widget
    Calendar nextTime = Calendar.getInstance(TimeZone.getTimeZone(timeZones.get(appWidgetId)));

    hours = nextTime.get(Calendar.HOUR_OF_DAY);
    minutes = nextTime.get(Calendar.MINUTE);
    seconds = nextTime.get(Calendar.SECOND);
    millis = nextTime.get(Calendar.MILLISECOND);

    // Millisecondes écoulées depuis minuit
    dayMillis = (((hours * 60 * 60) + (minutes * 60) + seconds) * 1000) + millis;
    
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
  {
    // Démarrer le service s'il ne l'a pas encore été
    if (!serviceStarted) startBackgroundService(context);
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    // Supprimer les préférences des widgets supprimés
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    for (int appWidgetId : appWidgetIds)
    {
      // These keys must match the ones read in updateWidget.
      editor.remove("widget_type_" + appWidgetId);
      editor.remove("widget_title_" + appWidgetId);
      editor.remove("widget_show_title_" + appWidgetId);
      editor.remove("widget_title_color_" + appWidgetId);
      editor.remove("widget_title_size_" + appWidgetId);
      editor.remove("timezone_" + appWidgetId);
      editor.remove("transparence_" + appWidgetId);
    }
    editor.apply();
  }

  @Override
  public void onDisabled(Context context)
  {
    // Plus aucun widget actif : la fréquence est remise à 60 si le service tourne
    hasActiveWidgets = false;
    if (PenduleSncfService.engineRunning)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      // With no widget shown, the stored frequency returns to 60.
      editor.putInt("freq", 60);
      editor.apply();
    }
    super.onDisabled(context);
  }

  @Override
  public void onEnabled(Context context)
  {
    super.onEnabled(context);
    // Lorsque le premier widget sera ajouté à l'écran d'accueil
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
    {
      int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(intent.getComponent());
      // This stays true while any widget of this provider remains.
      hasActiveWidgets = appWidgetIds.length != 0;
    }
    else
    {
      if ("SHOW_SETTINGS_BUTTON".equals(action))
      {
        // The id defaults to 0 when the extra is absent.
        Integer appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        if (settingsVisible.get(appWidgetId) == null)
        {
          settingsVisible.put(appWidgetId, false);
        }
        boolean visible = settingsVisible.get(appWidgetId);

        // A timer is scheduled only when the button is hidden, so repeated taps within 3.7 s do
        // not stack resets. Changing the flag here does not redraw; the button appears on the next
        // updateWidget.
        if (!visible)
        {
          // Rendre le bouton Réglages visible (uniquement s'il n'est pas déjà visible)
          settingsVisible.put(appWidgetId, true);
          // Après un court délai, réinitialiser l'indicateur de visibilité du bouton Paramètres
          flagResetTimer.schedule(new WidgetFlagResetTask(this, appWidgetId), 3700L);
        }
      }
    }
    super.onReceive(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    // Si le service est éteint, nous devons le redémarrer
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !WidgetService.running & !WidgetService.serviceOn)
    {
      for (int appWidgetId : appWidgetIds)
      {
        updateWidget(context, appWidgetManager, appWidgetId);
      }
      startBackgroundService(context);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !WidgetServiceKitKat.serviceRunning & !WidgetServiceKitKat.foregroundActive)
    {
      for (int appWidgetId : appWidgetIds)
      {
        updateWidget(context, appWidgetManager, appWidgetId);
      }
      startBackgroundService(context);
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }
  
  // Mettre à jour le contenu du widget (cela redessine l'horloge, entre autres)
  public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
  {
    if (isDrawing) return;

    appContext = context;
    Intent i = new Intent(context, WidgetConfig.class);
    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The data URI makes each widget's intent distinct. Extras alone do not, so without it widgets
    // would share one PendingIntent.
    i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
    PendingIntent pi = PendingIntent.getActivity(context, 0, i,  PendingIntent.FLAG_ONE_SHOT);
    // Configurer le PendingIntent qui rend visible le bouton de réglages
    Intent intentUpdate = new Intent(context, PenduleWidget.class);
    intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    intentUpdate.setAction("SHOW_SETTINGS_BUTTON");
    // Using the widget id as the request code keeps one broadcast PendingIntent per widget.
    PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, appWidgetId, intentUpdate, 0);
    // A fresh RemoteViews replaces any previous one for this id on every call.
    remoteViews.put(appWidgetId, new RemoteViews(context.getPackageName(), R.layout.pendule_widget));
    RemoteViews updateViews = remoteViews.get(appWidgetId);
    updateViews.setOnClickPendingIntent(R.id.prefsbutton, pi);
    updateViews.setOnClickPendingIntent(R.id.pendule, pendingUpdate);
    // Mettre à jour le titre du widget
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean showTitle = prefs.getBoolean("widget_show_title_" + appWidgetId, false);
    int titleColor = prefs.getInt("widget_title_color_" + appWidgetId, Color.WHITE);
    // The size is stored in thousandths of sp. The default 38000 gives 38.0 sp.
    float titleSize = prefs.getInt("widget_title_size_" + appWidgetId, 38000) / 1000f;
    String title = prefs.getString("widget_title_" + appWidgetId, TimeZone.getDefault().getID());
    if (showTitle)
    {
      updateViews.setTextViewText(R.id.titre, title);
      updateViews.setTextColor(R.id.titre, titleColor);
      updateViews.setTextViewTextSize(R.id.titre, TypedValue.COMPLEX_UNIT_SP, titleSize);
      updateViews.setViewVisibility(R.id.titre, View.VISIBLE);
    }
    else
    {
      updateViews.setViewVisibility(R.id.titre, View.GONE);
    }
    // Afficher ou masquer le bouton Réglages
    if (settingsVisible.get(appWidgetId) == null)
    {
      settingsVisible.put(appWidgetId, false);
    }
    boolean visible = settingsVisible.get(appWidgetId);
    if (visible)
    {
      updateViews.setViewVisibility(R.id.prefsbutton, View.VISIBLE);
    }
    else
    {
      updateViews.setViewVisibility(R.id.prefsbutton, View.GONE);
    }
    remoteViews.put(appWidgetId, updateViews);
    // Obtenir les préférences de l'utilisateur pour ce widget
    widgetTypes.put(appWidgetId, prefs.getInt("widget_type_" + appWidgetId, 0));
    transparencies.put(appWidgetId, prefs.getInt("transparence_" + appWidgetId, 255));
    timeZones.put(appWidgetId, prefs.getString("timezone_" + appWidgetId, TimeZone.getDefault().getID()));
    if (widgetStates.get(appWidgetId) == null) widgetStates.put(appWidgetId, 0);
    // Charger les aiguilles
    hourHandDrawable = context.getResources().getDrawable(R.drawable.widget_aigh);
    minuteHandDrawable = context.getResources().getDrawable(R.drawable.widget_aigm);
    secondHandDrawable = context.getResources().getDrawable(R.drawable.widget_aigs);
    // Chargez le cadran et obtenez ses dimensions
    dialDrawable = context.getResources().getDrawable(R.drawable.widget_cadran);
    dialWidth = dialDrawable.getIntrinsicWidth();
    dialHeight = dialDrawable.getIntrinsicHeight();
    // Bitmap dans lequel dessiner l'horloge
    clockBitmap = Bitmap.createBitmap(dialWidth, dialHeight, Bitmap.Config.ARGB_8888);
    // Canevas sur cette bitmap
    clockCanvas = new Canvas(clockBitmap);
    // Dessiner l'horloge
    refreshClock(appWidgetId);
    // Appliquer les vues au widget
    appWidgetManager.updateAppWidget(appWidgetId, remoteViews.get(appWidgetId));
    // Si le service est éteint, nous devons le redémarrer
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !WidgetService.running & !WidgetService.serviceOn) startBackgroundService(context);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !WidgetServiceKitKat.serviceRunning & !WidgetServiceKitKat.foregroundActive) startBackgroundService(context);
  }

}
