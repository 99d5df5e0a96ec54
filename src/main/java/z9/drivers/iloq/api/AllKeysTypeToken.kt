/*
 * Gson type token that reads a JSON array into an ArrayList of Key.
 */
package z9.drivers.iloq.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.iloq.api.om.Key

internal class AllKeysTypeToken : TypeToken<ArrayList<Key>>()
