/*
 * Supplies the rows of the city autocomplete drop-down. The Filter fetches suggestions on its
 * worker thread and puts the matching history entries in front of them. It hands the list to
 * publishResults, which swaps the suggestions field that the list getters read and notifies the
 * view. History is read again on every filter run, so a place added by LocationHistoryHelper shows
 * up on the next run.
 */
package com.zenlanix.weatherstation.location

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.zenlanix.weatherstation.R
import com.zenlanix.weatherstation.helpers.Helper
import com.zenlanix.weatherstation.helpers.RequestHelper
import com.zenlanix.weatherstation.upgrade.EntitlementsHelper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking

/**
 * The drop-down of [AutocompleteTextView]: the places the suggestion service finds for the typed
 * text, in the app's language. For pro users the places picked earlier come first, and they are
 * all that is shown before anything is typed.
 */
class AutocompleteAdapter(private val context: Context) : BaseAdapter(), Filterable {
    /**
     * Read once at construction from a string resource; the typed text and the language are added
     * as query parameters on each request.
     */
    private val suggestionUrl = Url(context.getString(R.string.autocomplete_suggestion_url))

    /**
     * Filled at construction so that getCount and getView have entries before the first filter
     * run.
     */
    private var suggestions: List<Suggestion> = history()

    override fun getCount(): Int = suggestions.size

    override fun getItem(position: Int): Suggestion = suggestions[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is; both texts are overwritten below, so nothing of its
        // earlier place remains.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.list_item_2line, parent, false)
        val suggestion = getItem(position)
        view.findViewById<TextView>(R.id.text1).text = suggestion.address.city
        view.findViewById<TextView>(R.id.text2).text = suggestion.address.country
        return view
    }

    private val filter = object : Filter() {
        /**
         * Runs on the filter's own worker thread, so the request may block here.
         * An empty text asks nothing and gives the history alone.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val text = constraint?.toString()?.trim().orEmpty()
            val history = history()
            val found = if (text.isEmpty()) {
                history
            } else {
                // Example: typing "ber" keeps a stored entry for "Berlin", which then leads the
                // list.
                val recent = history.filter { it.address.city.startsWith(text, ignoreCase = true) }
                // A failed request is logged and yields no fetched places, so the history matches
                // still show.
                val fetched = try {
                    fetchSuggestions(text)
                } catch (e: Exception) {
                    Log.e("AutocompleteAdapter", "Error", e)
                    emptyList()
                }
                // Fetched places whose locationId is already among the history matches are
                // dropped, so each place appears once.
                recent + fetched.filter { s -> recent.none { it.locationId == s.locationId } }
            }
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Anything but a list becomes an empty list; an empty result invalidates the data set
            // instead of only announcing a change.
            suggestions = results?.values as? List<Suggestion> ?: emptyList()
            if (suggestions.isNotEmpty()) notifyDataSetChanged() else notifyDataSetInvalidated()
        }

        /**
         * The text field shows the picked place's name.
         */
        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? Suggestion)?.address?.city ?: ""
    }

    override fun getFilter(): Filter = filter

    /**
     * runBlocking makes the suspend call synchronous, which the filter's worker thread permits;
     * the JSON body is decoded straight into suggestions.
     */
    private fun fetchSuggestions(text: String): List<Suggestion> = runBlocking {
        httpClient.get(suggestionUrl) {
            parameter("text", text)
            parameter("lang", Helper.getLocale(context).language)
        }.body()
    }

    private fun history(): List<Suggestion> =
        if (EntitlementsHelper.hasProEntitlement) LocationHistoryHelper.getHistory(context) else emptyList()

    companion object {
        /**
         * One client is shared by all adapter instances.
         */
        private val httpClient: HttpClient = RequestHelper.createJsonClient()
    }
}
