package com.zenlanix.weatherstation.widget

/**
 * The middle universal widget (xml/widget_middle_info): room for the city and the details row.
 */
class MiddleWidget : UniversalWidgetProvider()
