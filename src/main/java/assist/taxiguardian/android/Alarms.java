package assist.taxiguardian.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import assist.taxiguardian.android.utils.Utililities;

/**
 * Single shared scheduler. Each alarm is a broadcast identified by its action with request code 0.
 * Scheduling again with an equal PendingIntent replaces the previous alarm, and cancelling matches
 * only that same action and code.
 */
public class Alarms {

	private static Alarms app = new Alarms();

	private Alarms() {
		// private constructor.
	}

	public static Alarms getAplicacion() {
		return app;
	}

	public void programarAlarmas(Context contexto) {
		// Capto el objeto AlarmManager que me permite programar las tareas.
		AlarmManager am = (AlarmManager) contexto
				.getSystemService(Context.ALARM_SERVICE);

        // Se Valida si esta registrado en un viaje, para aumentar el tiempo de muestreo
        if (Utililities.getCurrentTripID(contexto) == 0){
            // With no current trip (trip ID 0) the tracking interval is tripled: 60000 ms becomes
            // 180000 ms. The first broadcast fires immediately because the start time is now.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(), (Parameter.getInstance(contexto).getIntervalTracking()*3),
                    PendingIntent.getBroadcast(contexto, 0, new Intent(
                            "assist.taxiguardian.android.alarma"), 0));

        }else
		// Establezco la alarma de alta prioridad.
		am.setRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(),
				Parameter.getInstance(contexto).getIntervalTracking(),
				PendingIntent.getBroadcast(contexto, 0, new Intent(
						"assist.taxiguardian.android.alarma"), 0));

    }

	public void cancelarAlarmas(Context contexto) {

		AlarmManager am = (AlarmManager) contexto
				.getSystemService(Context.ALARM_SERVICE);

		// Builds a PendingIntent equal to the scheduled one so AlarmManager can find and remove
		// it.
		am.cancel(PendingIntent.getBroadcast(contexto, 0, new Intent(
				"assist.taxiguardian.android.alarma"), 0));
	}

    /**
     * Turns the boot receiver component on or off. The setting persists across reboots, and
     * DONT_KILL_APP keeps the running process alive.
     */
    public void programarBoot(Context contexto, boolean habilitar) {

        // Indico un componente de nuestro paquete (el receiver)
        ComponentName receiver = new ComponentName(contexto,
                BroadcastReceiverOnBoot.class);

        // Recupero el pack manager.
        PackageManager pm = contexto.getPackageManager();

        // Habilito o deshabilito el receptor según lo que me venga como
        // parametro habilitar.
        pm.setComponentEnabledSetting(
                receiver,
                habilitar ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    //Metodos para el alrm VersionAlarma

    //Inicia el alarm VersionAlarma
    public void programarVersionAlarmas(Context contexto) {
        // Capto el objeto AlarmManager que me permite programar las tareas.
        AlarmManager am = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        // Establezco la alarma de alta prioridad.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(), (Parameter.getInstance(contexto).getIntervalCheckVersion()* 360000),
                PendingIntent.getBroadcast(contexto, 0, new Intent("assist.taxiguardian.android.versionalarma"), 0));
    }

    //Cancelar el alarm VersionAlarm
    public void cancelarVersionAlarmas(Context contexto) {

        AlarmManager am = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);

        // Matches the "versionalarma" alarm, whose interval is getIntervalCheckVersion × 360000
        // ms. A value of 10 gives 3,600,000 ms.
        am.cancel(PendingIntent.getBroadcast(contexto, 0, new Intent(
                "assist.taxiguardian.android.versionalarma"), 0));
    }

    //Habilita o deshabilita el receptor de arranque del alarm VersionAlarma
    public void programarVersionBoot(Context contexto, boolean enable){
        // Indico un componente de nuestro paquete (el receiver)
        ComponentName receiver = new ComponentName(contexto, BroadcastReceiverVersionOnBoot.class);

        PackageManager pm = contexto.getPackageManager();

        pm.setComponentEnabledSetting(receiver,enable
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Alarm para iniciar el alarm para obtener el viaje actual.
     * @param contexto
     */
    public void programarGetCurrentTripAlarm(Context contexto) {
        // Polls trip state every getTimeToGetTripState milliseconds, starting immediately.
        AlarmManager am = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        // Establezco la alarma de alta prioridad.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(), (Parameter.getInstance(contexto).getTimeToGetTripState()),
                PendingIntent.getBroadcast(contexto, 0, new Intent("assist.taxiguardian.android.gettripalarma"), 0));
    }

    /**
     * Cancelar el alarm para obtener el viaje actual.
     * @param contexto
     */
    public void cancelGetCurrentTripAlarm(Context contexto) {
        AlarmManager am = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getBroadcast(contexto, 0, new Intent("assist.taxiguardian.android.gettripalarma"), 0));
    }

    /**
     * Habilita o deshabilita el receptor de arranque del alarm para consultar el viaje actual
     * @param contexto
     * @param enable
     */
    public void programarGetCurrentTripAlarmBoot(Context contexto, boolean enable){
        // Indico un componente de nuestro paquete (el receiver)
        ComponentName receiver = new ComponentName(contexto, BroadcastReceiverGetTripOnBoot.class);
        PackageManager pm = contexto.getPackageManager();
        // Same enable or disable pattern as programarBoot, applied to the trip-query boot
        // receiver.
        pm.setComponentEnabledSetting(receiver,
                enable
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
