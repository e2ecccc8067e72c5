package com.zenlanix.weatherstation.widget

/**
 * The biggest universal widget (xml/widget_big_info): room for the hourly forecasts too.
 */
class BigWidget : UniversalWidgetProvider()
