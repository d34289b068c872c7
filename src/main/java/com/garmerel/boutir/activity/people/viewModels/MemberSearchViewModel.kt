/*
 * Runs a paged member search and publishes loading, success and error states through
 * memberLiveData. Each call runs the request on the IO dispatcher, keeps the returned cursor for
 * the next page and sets the LiveData from viewModelScope.
 */
package com.garmerel.boutir.activity.people.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onSearchMember
import com.garmerel.boutir.model.SSMCustomer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class MemberSearchViewModel : BaseViewModel() {
    private val _memberLiveData = MutableLiveData<ApiResult<List<SSMCustomer>?>>()
    val memberLiveData = _memberLiveData as LiveData<ApiResult<List<SSMCustomer>?>>

    var cursor: String = ""
    var isRefresh = true
        private set
    var hasMoreData = true
        private set

    fun onSearchMember (searchText: String, isReload: Boolean = true) {
        isRefresh = isReload
        if(isRefresh){
            // A reload starts from the first page, while a call with isReload false reuses the
            // cursor from the previous response.
            cursor = ""
        }
        // Stays false while the request runs and after an error, since only a successful response
        // sets it again.
        hasMoreData = false
        viewModelScope.launch {
            flow {
                val response = RxServiceFactory.shared.onSearchMember(searchText, cursor)
                // Throwing sends a failed response to catch, which emits an error instead of
                // success.
                response.throwable?.let { throw it }
                cursor = response.cursor
                // An empty cursor marks the last page.
                hasMoreData = cursor.length > 0
                emit(ApiResult.success(response.results))
            }
                .flowOn(Dispatchers.IO)
                .onStart {
                    emit(ApiResult.loading())
                }
                .catch {
                    emit(ApiResult.error(throwable = it))
                }
                .collect { staffsResult ->
                    _memberLiveData.value = staffsResult
                }
        }
    }
}
