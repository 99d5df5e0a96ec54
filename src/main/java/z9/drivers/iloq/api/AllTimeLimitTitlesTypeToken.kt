/*
 * Gson type token that reads a JSON array into an ArrayList of TimeLimitTitle.
 */
package z9.drivers.iloq.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.iloq.api.om.TimeLimitTitle

internal class AllTimeLimitTitlesTypeToken : TypeToken<ArrayList<TimeLimitTitle>>()
