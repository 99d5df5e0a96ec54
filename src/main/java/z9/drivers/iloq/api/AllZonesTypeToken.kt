/*
 * Gson type token that reads a JSON array into an ArrayList of Zone.
 */
package z9.drivers.iloq.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.iloq.api.om.Zone

internal class AllZonesTypeToken : TypeToken<ArrayList<Zone>>()
