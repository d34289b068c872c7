/*
 * Manages an editable list of keyword rows that always ends with one Add row, allowing at most 10
 * keyword rows and never removing the last one. removeKeyword and addNewKeyword rebuild the list
 * and reset the canAdd and canRemove flags on its rows. confirmKeyword validates in three stages:
 * empty rows, duplicates within the list, then clashes with allKeywords. Each stage marks the
 * offending rows through isDuplicated, republishes the list and stops at the first failure,
 * reporting a BTThrowable code through loadingStatus; if every stage passes, it reports the
 * keyword strings as a SuccessResult.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.BTThrowable

class EditMessengerBotKeywordViewModel(
    editKeywords: List<String>,
    private val allKeywords: List<String>
) : BaseViewModel() {

    /**
     * Only this private source is written; the screen observes the read-only keywordDataSource.
     */
    private val _keywordDataSource = MutableLiveData<List<KeywordItemModel>>()
    val keywordDataSource: LiveData<List<KeywordItemModel>>
        get() = _keywordDataSource

    init {
        createSectionModel(editKeywords)
    }

    private fun createSectionModel(keywords: List<String>) {

        // Rows become removable only when there are at least two keywords; ["a"] gives false and
        // ["a","b"] gives true for both rows.
        val canRemove = keywords.count() > 1

        val keywordModel = if (keywords.isNotEmpty()) {
            keywords.mapIndexed { index, keyword ->
                KeywordItemModel(index, keyword, canRemove)
            }
        } else {
            // With no keywords to edit, the list starts with a single default row.
            listOf(KeywordItemModel())
        }

        val addModel =
            KeywordItemModel(
                type = KeywordSectionType.Add
            )
        // The Add row is always appended last.
        val dataSource = keywordModel.plus(listOf(addModel))
        _keywordDataSource.value = dataSource
    }

    fun removeKeyword(index: Int) {

        // index counts positions in the whole list, Add row included, and removeAt throws if it is
        // out of range.
        val currentSource = _keywordDataSource.value!!.toMutableList()
        currentSource.removeAt(index)

        val keywordCount = currentSource.count {
            it.type == KeywordSectionType.Keyword
        }
        val canRemove = keywordCount > 1

        // Every row, the Add row included, becomes addable again, because a removal lowers the
        // keyword count.
        for (it in currentSource) {
            it.canAdd = true
            if (it.type == KeywordSectionType.Keyword) {
                it.canRemove = canRemove
            }
        }

        _keywordDataSource.value = currentSource
    }

    fun addNewKeyword() {

        val dataSource = _keywordDataSource.value!!
        // The list is rebuilt from the keyword rows alone; this drops the old Add row, and a fresh
        // one is appended after the new keyword.
        val currentSource = dataSource.filter {
            it.type == KeywordSectionType.Keyword
        }
        val currentKeywordCount = currentSource.count()

        if (currentKeywordCount >= 10) return

        // With 9 rows, adding one makes 10, and 9 + 1 < 10 is false, so the new Add row is
        // disabled.
        val canAdd = currentKeywordCount + 1 < 10

        for (it in currentSource) {
            it.canRemove = true
        }

        val newDataSource = currentSource.toMutableList()

        //insert one more KeywordItemModel at current section index
        val newKeywordItemModel =
            KeywordItemModel(currentKeywordCount, canRemove = true)
        newDataSource.add(newKeywordItemModel)

        //then add one more Add section
        val addModel =
            KeywordItemModel(
                canAdd = canAdd,
                type = KeywordSectionType.Add
            )
        newDataSource.add(addModel)

        _keywordDataSource.value = newDataSource
    }

    fun confirmKeyword() {

        val dataSource = _keywordDataSource.value!!
        val currentKeywordModel = dataSource.filter {
            it.type == KeywordSectionType.Keyword
        }

        val emptyKeywords = currentKeywordModel.filter {
            it.keyword.isEmpty()
        }

        if (emptyKeywords.isNotEmpty()) {
            //check empty keyword
            emptyKeywords.forEach {
                // isDuplicated also serves as the error marker for empty rows.
                it.isDuplicated = true
            }
            // Setting the same list again re-notifies observers so the marked rows are shown.
            _keywordDataSource.value = dataSource

            loadingStatus.value =
                OutputProtocolType.Failure(
                    BTThrowable(-100)
                )

            return
        } else {

            //check duplication
            currentKeywordModel.forEach { sectionModel ->
                sectionModel.isDuplicated =
                    currentKeywordModel.filter { it.keyword == sectionModel.keyword }.size > 1
            }
        }

        _keywordDataSource.value = dataSource

        //if contains duplication keyword
        val duplicatedKeywords = currentKeywordModel.filter {
            it.isDuplicated
        }

        if (duplicatedKeywords.isNotEmpty()) {

            loadingStatus.value =
                OutputProtocolType.Failure(
                    BTThrowable(-200)
                )
            return
        }

        //check new keyword existed
        if (allKeywords.isNotEmpty()) {
            currentKeywordModel.forEach {
                it.isDuplicated = allKeywords.any { existedKeyword ->
                    existedKeyword == it.keyword
                }
            }
        }

        _keywordDataSource.value = dataSource

        val existedDuplicatedKeywords = currentKeywordModel.filter {
            it.isDuplicated
        }

        if (existedDuplicatedKeywords.isNotEmpty()) {
            loadingStatus.value =
                OutputProtocolType.Failure(
                    BTThrowable(-200)
                )
            return
        }

        //at the end create a keyword list
        val keywords = currentKeywordModel.map { it.keyword }

        // The keywords are returned in row order.
        loadingStatus.value = OutputProtocolType.SuccessResult(keywords)
    }
}
