/*
 * Gson type token for parsing the fetched address list as a List.
 */
package cz.briretia.don

import cz.briretia.don.model.CryptoAddress

class AddressListType : com.google.gson.reflect.TypeToken<List<CryptoAddress>>()
