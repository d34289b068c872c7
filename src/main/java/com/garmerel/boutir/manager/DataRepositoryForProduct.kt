/*
 * Extension functions on DataRepository that wrap the product, category, group-sharing and
 * Instagram-import endpoints of APIClient.shared.main. Each one merges App.me.serverParams() into
 * the request, whether as map entries, multipart parts, JSON body fields or a separate argument,
 * then passes the API call to call(). It turns the returned Gson JsonObject and throwable into a
 * ListResponse, SingleResponse, model list or bare throwable for the caller's completion. The list
 * endpoints share one cursor chain built from "cursor", "more" and "has_more", and
 * onEditSellingItemOption is the only function here that chains two requests.
 */
package com.garmerel.boutir.manager

import com.google.gson.Gson
import com.garmerel.boutir.activity.product.models.CategoryTypeModel
import com.garmerel.boutir.activity.product.models.GroupsList
import com.garmerel.boutir.activity.product.models.ParentAddProductFilterModel
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository.ListResponse
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.model.FbGroup
import com.garmerel.boutir.model.ProductOption
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches a page of the account's items; completion gets the parsed list with its next cursor,
 * plus the "totalStock" count or -1 when the field or the whole response is missing.
 */
fun DataRepository.getAccountItems(params: HashMap<String, String>? = null, completion: (ListResponse<ProductModel>, Int) -> Unit) {
    val serverParams = App.me.serverParams()
    // Caller entries are written after the server params, so a caller key with the same name
    // replaces the server value; a null map sends only the server params.
    params?.forEach { (t, u) -> serverParams[t] = u }

    // A missing "items" array, or a null response on failure, yields an empty list and an empty
    // cursor, while the throwable t is still carried in the ListResponse.
    call(APIClient.shared.main.getAccountItems(serverParams), { jsonObject, t ->
        // Next-page cursor: "more" overrides "cursor", and a false "has_more" clears it
        ListResponse<ProductModel>(jsonObject?.getAsJsonArray("items")?.map {
            // A fresh Gson maps each array element to ProductModel; an element that is not an
            // object makes asJsonObject throw inside the callback.
            it.asJsonObject.let { Gson().fromJson(it, ProductModel::class.java) }
        } ?: emptyList(), if (jsonObject != null) {
            (if (jsonObject.has("cursor")) try { jsonObject.get("cursor").asString } catch (e: UnsupportedOperationException) {
                // A "cursor" value that cannot be read as a string is logged through Common.e and
                // treated as absent.
                Common.e("Backend 返回的 Json 不一致")
                ""
            } else "").let { cursor ->
                (if (jsonObject.has("more")) try { if (jsonObject.get("more").asString == "0") "" else jsonObject.get("more").asString } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    "0"
                } else cursor).let { more ->
                    if (jsonObject.has("has_more")) try { if (jsonObject.get("has_more").asBoolean) more else "" } catch (e: UnsupportedOperationException) {
                        Common.e("Backend 返回的 Json 不一致")
                        ""
                    } else more
                }
            }
        } else "", t).apply { ProductModel.onAnalysisData(this.results) }.let { completion(it, jsonObject?.get("totalStock")?.asInt ?: -1) }
    })
}

/**
 * Loads the options of one item, then normalises their pricing flags before completion; on error
 * completion gets (null, t) and nothing is parsed.
 */
fun DataRepository.getItemOptions(itemId: String, requestPrams: HashMap<String, String>, completion: (List<ProductOption>?, Throwable?) -> Unit) {
    // Server params are written into the caller's own map and overwrite any caller value under the
    // same key, so the caller sees these entries after the call.
    App.me.serverParams().forEach { (t, u) -> requestPrams[t] = u }

    // The response must hold a "results" array when t is null, since jsonObject is force-unwrapped
    // there.
    DataRepository.shared.call(APIClient.shared.main.getItemOptions(itemId, requestPrams), { jsonObject, t ->
        if (t != null) completion(null, t)
        else jsonObject!!.getAsJsonArray("results").map {
            it.asJsonObject.let { Gson().fromJson(it, ProductOption::class.java) }
        }.also {
            it.forEach { item ->
                if (!item.isHas_member_price && !item.hasTierPrice) {
                    // For options with no member price and no tier price, a differing
                    // original_price marks the option discounted. An equal price is replaced with
                    // -1.0. Example: original 100.0 and price 80.0 sets isDiscount; 100.0 and
                    // 100.0 sets price to -1.0.
                    if (item.original_price != item.price) item.isDiscount = true
                    else item.price = -1.0;
                }

                // Tier-priced options get setUpTierName called on each member tier price, so tier
                // names are ready before the list is handed out.
                if (item.hasTierPrice) {
                    item.memberTierPrices.forEach {
                        it.setUpTierName()
                    }
                }
            }
        }.let { completion(it, t) }
    })
}

/**
 * Declared to throw JSONException because JSONObject.put can throw while the server params are
 * being merged.
 */
@Throws(JSONException::class)
fun DataRepository.onModifyItemOption(itemId: String, json: JSONObject, completion: (List<ProductOption>?, Throwable?) -> Unit) {
    // Server params are added to the caller's JSONObject itself, which is then serialised to a
    // string as the request body.
    App.me.serverParams().forEach { (t, u) -> json.put(t, u) }

    // The results are parsed through the shared cursor chain, but completion receives only the
    // option list and the throwable.
    call(APIClient.shared.main.modifyItemOption(itemId, json.toString()), { jsonObject, t ->
        ListResponse<ProductOption>(jsonObject?.getAsJsonArray("results")?.map {
            it.asJsonObject.let { Gson().fromJson(it, ProductOption::class.java) }
        } ?: emptyList(), if (jsonObject != null) {
            (if (jsonObject.has("cursor")) try { jsonObject.get("cursor").asString } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            } else "").let { cursor ->
                (if (jsonObject.has("more")) try { if (jsonObject.get("more").asString == "0") "" else jsonObject.get("more").asString } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    "0"
                } else cursor).let { more ->
                    if (jsonObject.has("has_more")) try { if (jsonObject.get("has_more").asBoolean) more else "" } catch (e: UnsupportedOperationException) {
                        Common.e("Backend 返回的 Json 不一致")
                        ""
                    } else more
                }
            }
        } else "", t).let { completion(it.results, it.throwable) }
    })
}

/**
 * Fetches items related to itemId, reading the list from the array named by filedName, so a name
 * that is absent from the response gives an empty list.
 */
fun DataRepository.getStoreCatItems(itemId: String, filedName: String, completion: (List<ProductModel>, Throwable?) -> Unit) {
    // A new map is built here, so the caller passes nothing to be mutated; item_id is put after
    // the server params and wins on a key clash.
    HashMap<String, String>().apply {
        putAll(App.me.serverParams())
        put("item_id", itemId)
    }.let { params ->
        DataRepository.shared.call(APIClient.shared.main.getStoreCatItems(params), { jsonObject, t ->
            ListResponse<ProductModel>(jsonObject?.getAsJsonArray(filedName)?.map {
                it.asJsonObject.let { Gson().fromJson(it, ProductModel::class.java) }
            } ?: emptyList(), if (jsonObject != null) {
                (if (jsonObject.has("cursor")) try { jsonObject.get("cursor").asString } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    ""
                } else "").let { cursor ->
                    (if (jsonObject.has("more")) try { if (jsonObject.get("more").asString == "0") "" else jsonObject.get("more").asString } catch (e: UnsupportedOperationException) {
                        Common.e("Backend 返回的 Json 不一致")
                        "0"
                    } else cursor).let { more ->
                        if (jsonObject.has("has_more")) try { if (jsonObject.get("has_more").asBoolean) more else "" } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            ""
                        } else more
                    }
                }
            } else "", t).let { completion(it.results, it.throwable) }
        })
    }
}

/**
 * Sends the account's full category list with the new name appended, joined by commas. Example:
 * existing [A, B] plus "C" sends "A,B,C". No account or no cats sends just "C", and a name that
 * already exists is sent twice.
 */
fun DataRepository.createCategory(cat: String, completion: (Account?, Throwable?) -> Unit) {
    ArrayList<String>().apply {
        App.me.account?.cats?.let { addAll(it) }
        add(cat)
    }.let {
        // On success the returned "account" object is converted back to JSON text and passed to
        // Account.toAccount with true; a missing object gives a null Account next to t.
        call(APIClient.shared.main.createCategory(it.joinToString(","), App.me.serverParams()), { jsonObject, t ->
            completion(jsonObject?.getAsJsonObject("account")?.let { Account.toAccount(Gson().toJson(it), true) }, t)
        })
    }
}

/**
 * Uses the same endpoint as createCategory but sends cat exactly as given, without merging in the
 * account's current categories.
 */
fun DataRepository.createOrUpdateCategory(cat: String, completion: (Account?, Throwable?) -> Unit) {
    call(APIClient.shared.main.createCategory(cat, App.me.serverParams()), { jsonObject, t ->
        completion(jsonObject?.getAsJsonObject("account")?.let { Account.toAccount(Gson().toJson(it), true) }, t)
    })
}

/**
 * Searches products; the server params overwrite same-named entries in the caller's map, and the
 * result is a ListResponse built with the shared cursor chain.
 */
fun DataRepository.searchProduct(params: HashMap<String, String>, completion: (ListResponse<ProductModel>) -> Unit) {
    App.me.serverParams().let {
        it.forEach { params[it.key] = it.value } }

    call(APIClient.shared.main.searchProduct(params), { jsonObject, t ->
        completion(ListResponse<ProductModel>(jsonObject?.getAsJsonArray("items")?.map {
            it.asJsonObject.let { Gson().fromJson(it, ProductModel::class.java) }
        } ?: emptyList(), if (jsonObject != null) {
            (if (jsonObject.has("cursor")) try { jsonObject.get("cursor").asString } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            } else "").let { cursor ->
                (if (jsonObject.has("more")) try { if (jsonObject.get("more").asString == "0") "" else jsonObject.get("more").asString } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    "0"
                } else cursor).let { more ->
                    if (jsonObject.has("has_more")) try { if (jsonObject.get("has_more").asBoolean) more else "" } catch (e: UnsupportedOperationException) {
                        Common.e("Backend 返回的 Json 不一致")
                        ""
                    } else more
                }
            }
        } else "", t))
    })
}

/**
 * Each caller entry becomes one multipart part through addMultiPart; map is called only for that
 * side effect, and the server params travel as a separate argument.
 */
fun DataRepository.onImportItemsFromParent(params: HashMap<String, String>, completion: (v: Throwable?) -> Unit) {
    // Completion receives only the throwable, so a null argument is the only success signal.
    HashMap<String, RequestBody>().also { map -> params.map { APIClient.shared.addMultiPart(map, it.key, it.value) } }.let { multipartParams ->
        call(APIClient.shared.main.onImportItemsFromParent(multipartParams, App.me.serverParams()), { _, throwable -> completion(throwable) })
    }
}

/**
 * The key tested here is empty, so the whole response object is parsed as
 * ParentAddProductFilterModel; a null response gives a null result with t.
 */
fun DataRepository.getCategories(groupName:String, params: HashMap<String, String>, completion: (SingleResponse<ParentAddProductFilterModel>) -> Unit) {
    App.me.serverParams().let {
        it.forEach { params[it.key] = it.value } }

    call(APIClient.shared.main.getCategories(groupName, params), { jsonObject, t -> completion(
        SingleResponse<ParentAddProductFilterModel>(
            (if ("".isNotEmpty()) jsonObject?.get("")
            else jsonObject)?.let { Gson().fromJson(it.asJsonObject, ParentAddProductFilterModel::class.java) }, t))
    })
}

/**
 * Deletion parameters are sent as multipart parts built from the caller's map, and only the
 * throwable is reported back.
 */
fun DataRepository.deleteProduct(params: HashMap<String, String>, completion: (v: Throwable?) -> Unit) {
    HashMap<String, RequestBody>().also { map -> params.map { APIClient.shared.addMultiPart(map, it.key, it.value) } }.let { multipartParams ->
        call(APIClient.shared.main.deleteProduct(multipartParams, App.me.serverParams()), { _, throwable -> completion(throwable) })
    }
}

/**
 * All photo URLs go in one comma-joined string, so an empty list sends "".
 */
fun DataRepository.deleteProductPhoto(productId:String, photoUrls: List<String>, completion: (v: Throwable?) -> Unit) {
    call(APIClient.shared.main.deleteProductPhoto(productId, photoUrls.joinToString(","), App.me.serverParams()), { _, throwable -> completion(throwable) })
}

/**
 * Product options are serialised to JSON with Gson and sent as one field alongside the other
 * product fields; null optional fields are sent as "".
 */
fun DataRepository.onCreateProduct(product: ProductModel, completion: (SingleResponse<ProductModel>) -> Unit) {
    // Publish state is encoded as "1" or "-1". Photos go in the slot after the empty string, which
    // is the reverse of onEditProduct.
    Gson().toJson(product.itemOptions).let { jsonOptions ->
        call(APIClient.shared.main.createOrUpdateProduct("add_selling_item",
            product.itemId, product.itemTitle, product.category ?: "",
            product.itemCurrency, if (product.isPublished) "1" else "-1", product.itemDescription ?: "",
            jsonOptions, product.youtubeUrl ?: "", product.youtubeThumb ?: "",
            product.youtubeIdx ?: "", product.metaKeywords ?: "", "", product.itemPhotos.joinToString(","),
            App.me.serverParams()), { jsonObject, t ->
            completion(
                SingleResponse<ProductModel>(
                    (if ("item".isNotEmpty()) jsonObject?.get("item")
                    else jsonObject)?.let {
                        // The product is read from the response's "item" object; if that is
                        // absent, get returns null and the result is null.
                        Gson().fromJson(
                            it.asJsonObject,
                            ProductModel::class.java
                        )
                    }, t)
            )
        })
    }
}

/**
 * Saves the options with edit_selling_item_options first. Only when that succeeds does it call
 * onEditProduct with the same product, so completion gets the second response. A failed first step
 * reports its own response and skips the product update.
 */
fun DataRepository.onEditSellingItemOption(product: ProductModel, completion: (SingleResponse<ProductModel>) -> Unit) {
    Gson().toJson(product.itemOptions).let { jsonOptions ->
        call(APIClient.shared.main.createOrUpdateProductOption("edit_selling_item_options",
            product.itemId, jsonOptions,
            App.me.serverParams()), { jsonObject, t ->
            SingleResponse<ProductModel>(
                (if ("item".isNotEmpty()) jsonObject?.get("item")
                else jsonObject)?.let {
                    Gson().fromJson(
                        it.asJsonObject,
                        ProductModel::class.java
                    )
                }, t).also {
                if (it.throwable != null) {
                    completion(it)
                } else {
                    // The completion handed on here is the caller's own, so it runs exactly once
                    // on either branch.
                    onEditProduct(product, completion)
                }
            }
        })
    }
}

/**
 * Full product update with edit_selling_item. The joined photos go in the slot before the empty
 * string, the reverse of onCreateProduct and onEditProductForIGImport.
 */
fun DataRepository.onEditProduct(product: ProductModel, completion: (SingleResponse<ProductModel>) -> Unit) {
    Gson().toJson(product.itemOptions).let { jsonOptions ->
        call(APIClient.shared.main.createOrUpdateProduct("edit_selling_item",
            product.itemId, product.itemTitle, product.category ?: "",
            product.itemCurrency, if (product.isPublished) "1" else "-1", product.itemDescription ?: "",
            jsonOptions, product.youtubeUrl ?: "", product.youtubeThumb ?: "",
            product.youtubeIdx ?: "", product.metaKeywords ?: "", product.itemPhotos.joinToString(","), "",
            App.me.serverParams()), { jsonObject, t ->
            completion(
                SingleResponse<ProductModel>(
                    (if ("item".isNotEmpty()) jsonObject?.get("item")
                    else jsonObject)?.let {
                        Gson().fromJson(
                            it.asJsonObject,
                            ProductModel::class.java
                        )
                    }, t)
            )
        })
    }
}

/**
 * Same option save as onEditSellingItemOption but without the follow-up product edit, so its
 * response goes straight to completion.
 */
fun DataRepository.onEditSellingItemOptionForIGImport(product: ProductModel, completion: (SingleResponse<ProductModel>) -> Unit) {
    Gson().toJson(product.itemOptions).let { jsonOptions ->
        call(APIClient.shared.main.createOrUpdateProductOption("edit_selling_item_options",
            product.itemId, jsonOptions,
            App.me.serverParams()), { jsonObject, t ->
            completion(
                SingleResponse<ProductModel>(
                    (if ("item".isNotEmpty()) jsonObject?.get("item")
                    else jsonObject)?.let {
                        Gson().fromJson(
                            it.asJsonObject,
                            ProductModel::class.java
                        )
                    }, t)
            )
        })
    }
}

/**
 * Product update for the Instagram import flow; it matches onEditProduct except that photos use
 * the same slot as onCreateProduct.
 */
fun DataRepository.onEditProductForIGImport(product: ProductModel, completion: (SingleResponse<ProductModel>) -> Unit) {
    Gson().toJson(product.itemOptions).let { jsonOptions ->
        call(APIClient.shared.main.createOrUpdateProduct("edit_selling_item",
            product.itemId, product.itemTitle, product.category ?: "",
            product.itemCurrency, if (product.isPublished) "1" else "-1", product.itemDescription ?: "",
            jsonOptions, product.youtubeUrl ?: "", product.youtubeThumb ?: "",
            product.youtubeIdx ?: "", product.metaKeywords ?: "", "", product.itemPhotos.joinToString(","),
            App.me.serverParams()), { jsonObject, t ->
            completion(
                SingleResponse<ProductModel>(
                    (if ("item".isNotEmpty()) jsonObject?.get("item")
                    else jsonObject)?.let {
                        Gson().fromJson(
                            it.asJsonObject,
                            ProductModel::class.java
                        )
                    }, t)
            )
        })
    }
}

/**
 * Sends a single field whose multipart name is chosen by key, together with item_id, and parses
 * the returned "item" as the updated product.
 */
fun DataRepository.onUpdateProductFAB(itemId: String, fab: String, key:String, completion: (SingleResponse<ProductModel>) -> Unit) {
    HashMap<String, RequestBody>().also {
        APIClient.shared.addMultiPart(it, "item_id", itemId)
        APIClient.shared.addMultiPart(it, key, fab)
    }.let { multipartParams ->
        call(APIClient.shared.main.updateProductFAB(multipartParams, App.me.serverParams()), { jsonObject, t ->
            completion(
                SingleResponse<ProductModel>(
                    (if ("item".isNotEmpty()) jsonObject?.get("item")
                    else jsonObject)?.let {
                        Gson().fromJson(
                            it.asJsonObject,
                            ProductModel::class.java
                        )
                    }, t)
            )
        })
    }
}

/**
 * Updates one item's keywords and returns the refreshed ProductModel from "item", or null with t
 * on failure.
 */
fun DataRepository.onUpdateProductKeywords(itemId: String, keywords: String, completion: (SingleResponse<ProductModel>) -> Unit) {
    call(APIClient.shared.main.updateProductKeywords(itemId, keywords, App.me.serverParams()), { jsonObject, t ->
        completion(
            SingleResponse<ProductModel>(
                (if ("item".isNotEmpty()) jsonObject?.get("item")
                else jsonObject)?.let {
                    Gson().fromJson(
                        it.asJsonObject,
                        ProductModel::class.java
                    )
                }, t)
        )
    })
}

/**
 * Builds multipart parts from the caller's map; only the throwable reports the outcome.
 */
fun DataRepository.onSaveSelectedItemsInCategory(params: HashMap<String, String>, completion: (v: Throwable?) -> Unit) {
    HashMap<String, RequestBody>().also { map -> params.map { APIClient.shared.addMultiPart(map, it.key, it.value) } }.let { multipartParams ->
        call(APIClient.shared.main.onSaveSelectedItemsInCategory(multipartParams, App.me.serverParams()), { _, throwable -> completion(throwable) })
    }
}

/**
 * Lists Facebook groups from the "groups" array, with the same cursor rules as the product lists
 * and server params merged into the caller's map.
 */
fun DataRepository.getFBGroupDates(params: HashMap<String, String>, completion: (ListResponse<FbGroup>) -> Unit) {
    App.me.serverParams().let {
        it.forEach { params[it.key] = it.value } }

    call(APIClient.shared.main.getFBGroupDates(params), { jsonObject, t -> completion(
        ListResponse<FbGroup>(jsonObject?.getAsJsonArray("groups")?.map {
            it.asJsonObject.let { Gson().fromJson(it, FbGroup::class.java) }
        } ?: emptyList(), if (jsonObject != null) {
            (if (jsonObject.has("cursor")) try { jsonObject.get("cursor").asString } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            } else "").let { cursor ->
                (if (jsonObject.has("more")) try { if (jsonObject.get("more").asString == "0") "" else jsonObject.get("more").asString } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    "0"
                } else cursor).let { more ->
                    if (jsonObject.has("has_more")) try { if (jsonObject.get("has_more").asBoolean) more else "" } catch (e: UnsupportedOperationException) {
                        Common.e("Backend 返回的 Json 不一致")
                        ""
                    } else more
                }
            }
        } else "", t))
    })
}

/**
 * Parses the response's "result" object as GroupsList, or gives null when that object is absent.
 */
fun DataRepository.onShareToGroups(params: HashMap<String, String>, completion: (SingleResponse<GroupsList>) -> Unit) {
    App.me.serverParams().let {
        it.forEach { params[it.key] = it.value } }

    call(APIClient.shared.main.shareToGroups(params), { jsonObject, t -> completion(
        SingleResponse<GroupsList>(
            (if ("result".isNotEmpty()) jsonObject?.get("result")
            else jsonObject)?.let { Gson().fromJson(it.asJsonObject, GroupsList::class.java) }, t))
    })
}

/**
 * Unlike the other list calls, both the items and the paging fields are read from the nested
 * "result" object. A missing "result" yields an empty list and an empty cursor.
 */
fun DataRepository.importIGProducts(params: HashMap<String, String>, completion: (ListResponse<ProductModel>) -> Unit) {
    HashMap<String, RequestBody>().also { map -> params.map { APIClient.shared.addMultiPart(map, it.key, it.value) } }.let { multipartParams ->
        call(APIClient.shared.main.importIGProducts(multipartParams, App.me.serverParams()), { jsonObject, t ->
            (jsonObject?.getAsJsonObject("result")).let { jsonObject ->
                completion(
                    ListResponse<ProductModel>(jsonObject?.getAsJsonArray("items")?.map {
                        it.asJsonObject.let { Gson().fromJson(it, ProductModel::class.java) }
                    } ?: emptyList(), if (jsonObject != null) {
                        (if (jsonObject.has("cursor")) try { jsonObject.get("cursor").asString } catch (e: UnsupportedOperationException) {
                            Common.e("Backend 返回的 Json 不一致")
                            ""
                        } else "").let { cursor ->
                            (if (jsonObject.has("more")) try { if (jsonObject.get("more").asString == "0") "" else jsonObject.get("more").asString } catch (e: UnsupportedOperationException) {
                                Common.e("Backend 返回的 Json 不一致")
                                "0"
                            } else cursor).let { more ->
                                if (jsonObject.has("has_more")) try { if (jsonObject.get("has_more").asBoolean) more else "" } catch (e: UnsupportedOperationException) {
                                    Common.e("Backend 返回的 Json 不一致")
                                    ""
                                } else more
                            }
                        }
                    } else "", t)
                )
            }
        })
    }
}

/**
 * Reordering parameters go as multipart parts, and the completion receives only the throwable.
 */
fun DataRepository.editSellingItemOrder(params: HashMap<String, String>, completion: (BTThrowable?) -> Unit) {
    HashMap<String, RequestBody>().also { map -> params.map { APIClient.shared.addMultiPart(map, it.key, it.value) } }.let { multipartParams ->
        call(APIClient.shared.main.editSellingItemOrder(multipartParams, App.me.serverParams()) , { _, t -> completion(t) })
    }
}

/**
 * Bulk item changes go as multipart parts built from the caller's map, and only the throwable is
 * reported.
 */
fun DataRepository.onModifySellingItems(params: HashMap<String, String>, completion: (BTThrowable?) -> Unit) {
    HashMap<String, RequestBody>().also { map -> params.map { APIClient.shared.addMultiPart(map, it.key, it.value) } }.let { multipartParams ->
        call(APIClient.shared.main.onModifySellingItems(multipartParams, App.me.serverParams()) , { _, t -> completion(t) })
    }
}

/**
 * Builds category models by pairing "names" and "numItems" by index. Example: names [A, B] with
 * counts [3, 5] gives A with 3 and B with 5. If either array is missing or the lengths differ, the
 * list stays empty, and completion still runs with t.
 */
fun DataRepository.getStoreCats(completion: (List<CategoryTypeModel>, BTThrowable?) -> Unit) {
    call(APIClient.shared.main.getStoreCats(App.me.serverParams()), { jsonObject, t ->
        ArrayList<CategoryTypeModel>().let { array ->
            jsonObject?.getAsJsonArray("names")?.let { names ->
                jsonObject.getAsJsonArray("numItems")?.let { dataSize ->
                    if (names.size() == dataSize.size()) names.iterator().withIndex().asSequence().forEach {
                        array.add(CategoryTypeModel().also { itemSwitchTypeModel ->
                            itemSwitchTypeModel.name = it.value.asString
                            // The count is read with asString, so totalItems keeps the count as
                            // text.
                            itemSwitchTypeModel.totalItems = dataSize[it.index].asString
                            // displayName starts out equal to the raw name.
                            itemSwitchTypeModel.displayName = it.value.asString
                        })
                    }
                }
            }

            completion(array, t) }
    })
}

/**
 * Looks up an Instagram URL for a username and returns "" when the call fails or the response has
 * no result.url.
 */
fun DataRepository.queryInstagramUrl(instagramUserName: String, completion: (String, BTThrowable?) -> Unit) {
    App.me.serverParams().let { params ->
        params["instagramUsername"] = instagramUserName

        // The username is put into the map returned by serverParams(), alongside the session
        // fields.
        call(APIClient.shared.main.queryInstagramUrl(params), { jsonObject, t ->
            if (t != null) {
                completion("", t)

                // The early return stops the success path from running as well, so completion
                // fires only once on failure.
                return@call
            }

            // t is always null here, so completion gets the URL, or "" if "result" or "url" is
            // missing.
            completion(jsonObject?.getAsJsonObject("result")?.get("url")?.asString ?: "", t)
        })
    }
}
