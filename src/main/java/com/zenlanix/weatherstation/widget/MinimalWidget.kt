package com.zenlanix.weatherstation.widget

/**
 * The smallest universal widget (xml/widget_minimal_info): current temperature and weather.
 */
class MinimalWidget : UniversalWidgetProvider()
