/*
 * Builds a TimePickerDialog and then, right after the superclass constructor, uses reflection on
 * hidden framework classes to check whether the theme asks for spinner mode. If it does but the
 * dialog's TimePicker was given some other delegate, that delegate is swapped for a newly built
 * spinner delegate. The hour, minute, 24-hour flag and change listener are then applied again.
 * findField finds private fields by name, and falls back to the first field of the wanted type.
 * Any reflection failure surfaces as a RuntimeException from the constructor.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * スタイル上Spinnerモード指定なのにSpinner表示になっていない場合、TimePickerのdelegateをSpinner用に差し替えるダイアログ
 */
public class TimePickerDialogFixedNougatSpinner extends TimePickerDialog
{
    // TimePicker_timePickerModeのSpinnerモード値
    private static final int MODE_SPINNER = 1;

    public TimePickerDialogFixedNougatSpinner(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        // Runs after super so that the dialog's mTimePicker already exists to be inspected.
        fixSpinner(context, hourOfDay, minute, is24HourView);
    }

    public TimePickerDialogFixedNougatSpinner(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, theme, callBack, hourOfDay, minute, is24HourView);
        fixSpinner(context, hourOfDay, minute, is24HourView);
    }

    /**
     * 再生成したTimePickerに対して時刻をセットする
     * @param timePicker
     * @param hourOfDay
     * @param minute
     */
    private void SetHourMinutes_OverM(TimePicker timePicker,int hourOfDay, int minute) {
        timePicker.setHour(hourOfDay);
        timePicker.setMinute(minute);
    }

    /**
     * 再生成したTimePickerに対して時刻をセットする(M未満用)
     * @param timePicker
     * @param hourOfDay
     * @param minute
     */
    private void SetHourMinutes_UnderM(TimePicker timePicker, int hourOfDay, int minute) {
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
    }

    @SuppressWarnings("unchecked")
    private void fixSpinner(Context context, int hourOfDay, int minute, boolean is24HourView) {
        try {
            // 内部で使用されているTimePickerのスタイルを取得
            Class<?> systemStyleable = Class.forName("com.android.internal.R$styleable");
            int[] timePickerStyle = (int[]) systemStyleable.getField("TimePicker").get(null);
            final TypedArray a = context.obtainStyledAttributes(null, timePickerStyle, android.R.attr.timePickerStyle, 0);
            // The attribute index comes from the hidden styleable field. Because the default is
            // MODE_SPINNER, a theme that leaves the attribute unset is treated as spinner mode and
            // the delegate check still runs.
            int mode = a.getInt(systemStyleable.getField("TimePicker_timePickerMode").getInt(null), MODE_SPINNER);
            a.recycle();

            if (mode == MODE_SPINNER) {
                TimePicker oldTimePicker = (TimePicker) findField(TimePickerDialog.class, TimePicker.class, "mTimePicker").get(this);
                Field delegateField = findField(TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate"), "mDelegate");
                Object delegate = delegateField.get(oldTimePicker);
                Class<?> spinnerDelegateClass = Class.forName("android.widget.TimePickerSpinnerDelegate");
                // A picker that already uses the spinner delegate is left alone, so the rebuild
                // happens only when the style and the actual delegate disagree.
                if(delegate.getClass() != spinnerDelegateClass){
                    delegateField.set(oldTimePicker, null);    // Set to null before creating a new delegate
                    // Removing every child view drops the old delegate's layout, so only the views
                    // created by the spinner delegate remain in the picker.
                    oldTimePicker.removeAllViews();
                    Constructor spinnerDelegateConstructor;
                    spinnerDelegateConstructor = spinnerDelegateClass.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                    spinnerDelegateConstructor.setAccessible(true);
                    Object spinnerDelegate = spinnerDelegateConstructor.newInstance(oldTimePicker, context, null, android.R.attr.timePickerStyle, 0);
                    delegateField.set(oldTimePicker, spinnerDelegate);
                    // The new delegate starts from its own defaults, so the values passed to the
                    // constructor are applied again. The dialog itself is registered as listener
                    // so that its time updates keep arriving.
                    oldTimePicker.setIs24HourView(is24HourView);
                    SetHourMinutes_OverM(oldTimePicker, hourOfDay, minute);
                    oldTimePicker.setOnTimeChangedListener(this);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries the exact declared name first. If that name is absent, it logs and returns the first
     * declared field whose type equals fieldClass exactly, or null when none does. Only fields
     * declared on objectClass itself are searched, not inherited ones.
     */
    private static Field findField(Class objectClass, Class fieldClass, String expectedName) {
        try {
            Field field = objectClass.getDeclaredField(expectedName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // search for it if it wasn't found under the expected ivar name
        for (Field searchField : objectClass.getDeclaredFields()) {
            if (searchField.getType() == fieldClass) {
                searchField.setAccessible(true);
                return searchField;
            }
        }
        return null;
    }
}
