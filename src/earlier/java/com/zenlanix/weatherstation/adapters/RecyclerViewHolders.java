/*
 * Binds one daily forecast row: the constructor looks up the time, icon and separate minimum and
 * maximum temperature views in the row layout and makes a tap on the icon open a popup. The
 * popup's details view is filled from the row's weatherObject together with the unit, locale,
 * wind-direction and equal-temperature settings. Those settings are read from MainActivity at tap
 * time, so a changed setting shows without rebinding the row.
 */
package com.zenlanix.weatherstation.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlanix.weatherstation.MainActivity;
import com.zenlanix.weatherstation.R;
import com.zenlanix.weatherstation.details.DetailsViewDaily;
import com.zenlanix.weatherstation.entity.WeatherObject;
import com.zenlanix.weatherstation.helpers.PopupHelper;

public class RecyclerViewHolders extends RecyclerView.ViewHolder {

  private static final String TAG = RecyclerViewHolders.class.getSimpleName();
  private MainActivity mainActivity;

  /**
   * Read only when the icon is tapped, so it must be assigned before that tap or the click handler
   * dereferences null.
   */
  public WeatherObject weatherObject;
  public TextView timeView;
  public TextView temperatureViewMin;
  public TextView temperatureViewMax;
  public ImageView weatherIcon;

  public RecyclerViewHolders(MainActivity mainActivity, View itemView) {
    super(itemView);
    this.mainActivity = mainActivity;
    timeView = itemView.findViewById(R.id.time);
    weatherIcon = itemView.findViewById(R.id.weather_icon);
    weatherIcon.setOnClickListener(this::onButtonShowPopupWindowClick);
    temperatureViewMin = itemView.findViewById(R.id.weather_result_min);
    temperatureViewMax = itemView.findViewById(R.id.weather_result_max);
  }

  private void onButtonShowPopupWindowClick(View view) {
    // A fresh details view is built on every tap, so each popup reflects whatever weatherObject
    // the holder holds at that moment.
    DetailsViewDaily details = new DetailsViewDaily(view.getContext());
    details.setData(weatherObject,
      mainActivity.unitHelper,
      mainActivity.locale,
      mainActivity.windDirectionPreference,
      weatherObject.getTemperatureViewMode(),
      mainActivity.hideEqualTemp);
    PopupHelper.Companion.showPopup(view, details, null);
  }
}
