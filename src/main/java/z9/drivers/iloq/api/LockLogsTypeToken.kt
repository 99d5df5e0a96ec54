/*
 * Gson type token that reads a JSON array into an ArrayList of LockLogData.
 */
package z9.drivers.iloq.api

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import z9.drivers.iloq.api.om.LockLogData

internal class LockLogsTypeToken : TypeToken<ArrayList<LockLogData>>()
