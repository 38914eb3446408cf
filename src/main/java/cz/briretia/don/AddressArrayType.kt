/*
 * Gson type token that lets the cached address list deserialize as an array.
 */
package cz.briretia.don

import cz.briretia.don.model.CryptoAddress

class AddressArrayType : com.google.gson.reflect.TypeToken<Array<CryptoAddress>>()
