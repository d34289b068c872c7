/*
 * Edits an audience template shared through createAdProtocol for the basic audience settings
 * screen. On construction, init takes the current template, or creates an empty one when there is
 * none, and keeps the copy returned by deepClone as a baseline. It then clamps the ages into 18–65
 * and posts the starting age range and sex flags to observers. The UI handlers write straight into
 * tempSaveAudienceModel. backAndUpdateChecking compares that model against the baseline to detect
 * unsaved edits, and confirmSaveAudience hands createAudienceTemplate to
 * createAdProtocol.setAudiences.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudiencesType

open class BasicSettingAudienceViewModel: BasicCreateFacebookViewModel() {
    /**
     * Lower bound used only by the clamping in init: a template with ageMin 13 is raised to 18.
     * Only ageMin is checked against it, so an ageMax below 18 is left untouched.
     */
    val minAge = 18
    var curMinAge = 18
    private set

    /**
     * Upper bound used only by init: an ageMax of 70 is lowered to 65, while ageMin is never
     * compared with it.
     */
    val maxAge = 65
    var curMaxAge = 65
    private set

    val isNeedToSave = MutableLiveData<Boolean>()

    /**
     * Posted once in init as (ageMin, ageMax) after clamping; onStopTrackingAgeRange changes the
     * model without posting here.
     */
    val updateAgeRang = MutableLiveData<Pair<Int, Int>>()
    val updateSexMaleData = MutableLiveData<Boolean>()
    val updateSexFemaleData = MutableLiveData<Boolean>()

    /**
     * The model every handler mutates; it holds whatever createAdProtocol.createAudienceTemplate
     * returned in init.
     */
    lateinit var tempSaveAudienceModel: SavedAudiencesModel
    private set
    /**
     * Baseline for isAudienceChanged, captured before clamping. A template with ageMin 0 becomes
     * 18 in init, so the check reports a change even if the user edits nothing.
     */
    private lateinit var originAudience: SavedAudiencesModel

    init {
        // Guarantees a non-null template, so the !! on the next assignment cannot throw.
        if(createAdProtocol.createAudienceTemplate == null){
            createAdProtocol.createAudienceTemplate = SavedAudiencesModel()
        }

        tempSaveAudienceModel = createAdProtocol.createAudienceTemplate!!
        // Must run before the clamping below so the baseline keeps the values as they arrived.
        originAudience = tempSaveAudienceModel.deepClone()

        if(tempSaveAudienceModel.ageMin < minAge){
            tempSaveAudienceModel.ageMin = minAge
        }
        if(tempSaveAudienceModel.ageMax > maxAge){
            tempSaveAudienceModel.ageMax = maxAge
        }

        // postValue delivers on the main thread later, and LiveData keeps the last value, so
        // observers that attach after construction still receive these initial values.
        updateAgeRang.postValue(Pair(tempSaveAudienceModel.ageMin, tempSaveAudienceModel.ageMax))
        updateSexMaleData.postValue(tempSaveAudienceModel.male)
        updateSexFemaleData.postValue(tempSaveAudienceModel.female)
    }

    fun getEditAudienceModel(audienceType: SettingAudiencesType, navigationTitle: String): ChangeAudienceFromModel {
        return ChangeAudienceFromModel(audienceType, navigationTitle)
    }

    /**
     * Floats are truncated toward zero, so 24.9 is stored as 24. Nothing here clamps or orders the
     * pair, so the caller must keep left ≤ right within 18–65.
     */
    fun onStopTrackingAgeRange(leftValue: Float, rightValue: Float) {
        tempSaveAudienceModel.ageMin = leftValue.toInt()
        tempSaveAudienceModel.ageMax = rightValue.toInt()
    }

    /**
     * Flips the stored flag and posts the new value so the control reflects it; calling it twice
     * restores the original.
     */
    fun onUpdateMaleStatus(){
        tempSaveAudienceModel.male = !tempSaveAudienceModel.male
        updateSexMaleData.postValue(tempSaveAudienceModel.male)
    }

    fun onUpdateFemaleStatus(){
        tempSaveAudienceModel.female = !tempSaveAudienceModel.female
        updateSexFemaleData.postValue(tempSaveAudienceModel.female)
    }

    /**
     * True means the working model differs from the baseline, so the caller can ask before
     * leaving.
     */
    fun backAndUpdateChecking(): Boolean {
        return isAudienceChanged()
    }

    /**
     * Passes createAudienceTemplate, not the baseline, so the edits made through
     * tempSaveAudienceModel are what gets submitted.
     */
    fun confirmSaveAudience(){
        createAdProtocol.setAudiences(createAdProtocol.createAudienceTemplate)
    }

    /**
     * Compares the age bounds and sex flags first, then each targeting list by size and id
     * membership. Order is ignored, so ids [1,2] against [2,1] count as unchanged, while [1,2]
     * against [1,3] returns true.
     */
    private fun isAudienceChanged(): Boolean {
        if(originAudience.ageMin != tempSaveAudienceModel.ageMin){
            return true
        }
        if(originAudience.ageMax != tempSaveAudienceModel.ageMax){
            return true
        }
        if(originAudience.male != tempSaveAudienceModel.male){
            return true
        }
        if(originAudience.female != tempSaveAudienceModel.female){
            return true
        }

        // Each list below follows this pattern: a size mismatch means changed; otherwise every
        // original id must appear somewhere in the working list.
        if(originAudience.behaviors.size != tempSaveAudienceModel.behaviors.size){
            return true
        }else{
            // forEach is inline, so the return true inside it leaves isAudienceChanged itself, not
            // just the lambda.
            originAudience.behaviors.forEach { outterBehaviorsModel ->
                val findBackFromTemp = tempSaveAudienceModel.behaviors.filter { it.id == outterBehaviorsModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.familyStatuses.size != tempSaveAudienceModel.familyStatuses.size){
            return true
        }else{
            originAudience.familyStatuses.forEach { outterFamilyStatusesModel ->
                val findBackFromTemp = tempSaveAudienceModel.familyStatuses.filter { it.id == outterFamilyStatusesModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.income.size != tempSaveAudienceModel.income.size){
            return true
        }else{
            originAudience.income.forEach { outterIncomeModel ->
                val findBackFromTemp = tempSaveAudienceModel.income.filter { it.id == outterIncomeModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.industries.size != tempSaveAudienceModel.industries.size){
            return true
        }else{
            originAudience.industries.forEach { outterIndustriesModel ->
                val findBackFromTemp = tempSaveAudienceModel.industries.filter { it.id == outterIndustriesModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.interests.size != tempSaveAudienceModel.interests.size){
            return true
        }else{
            originAudience.interests.forEach { outterInterestsModel ->
                val findBackFromTemp = tempSaveAudienceModel.interests.filter { it.id == outterInterestsModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.lifeEvents.size != tempSaveAudienceModel.lifeEvents.size){
            return true
        }else{
            originAudience.lifeEvents.forEach { outterLifeEventsModel ->
                val findBackFromTemp = tempSaveAudienceModel.lifeEvents.filter { it.id == outterLifeEventsModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.locales.size != tempSaveAudienceModel.locales.size){
            return true
        }else{
            originAudience.locales.forEach { outterLocalesModel ->
                val findBackFromTemp = tempSaveAudienceModel.locales.filter { it.id == outterLocalesModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.geoLocations.size != tempSaveAudienceModel.geoLocations.size){
            return true
        }else{
            originAudience.geoLocations.forEach { outterGeoLocationModel ->
                val findBackFromTemp = tempSaveAudienceModel.geoLocations.filter { it.id == outterGeoLocationModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.employers.size != tempSaveAudienceModel.employers.size){
            return true
        }else{
            originAudience.employers.forEach { outterEmployersModel ->
                val findBackFromTemp = tempSaveAudienceModel.employers.filter { it.id == outterEmployersModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.jobTitles.size != tempSaveAudienceModel.jobTitles.size){
            return true
        }else{
            originAudience.jobTitles.forEach { outterJobTitlesModel ->
                val findBackFromTemp = tempSaveAudienceModel.jobTitles.filter { it.id == outterJobTitlesModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.schools.size != tempSaveAudienceModel.schools.size){
            return true
        }else{
            originAudience.schools.forEach { outterSchoolsModel ->
                val findBackFromTemp = tempSaveAudienceModel.schools.filter { it.id == outterSchoolsModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.majors.size != tempSaveAudienceModel.majors.size){
            return true
        }else{
            originAudience.majors.forEach { outterMajorsModel ->
                val findBackFromTemp = tempSaveAudienceModel.majors.filter { it.id == outterMajorsModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        // Included and excluded custom audiences are checked separately, so moving an audience
        // from one list to the other counts as a change.
        if(originAudience.customAudiences.size != tempSaveAudienceModel.customAudiences.size){
            return true
        }else{
            originAudience.customAudiences.forEach { outterCustomAudiencesModel ->
                val findBackFromTemp = tempSaveAudienceModel.customAudiences.filter { it.id == outterCustomAudiencesModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        if(originAudience.excludedCustomAudiences.size != tempSaveAudienceModel.excludedCustomAudiences.size){
            return true
        }else{
            originAudience.excludedCustomAudiences.forEach { outterCustomAudiencesExModel ->
                val findBackFromTemp = tempSaveAudienceModel.excludedCustomAudiences.filter { it.id == outterCustomAudiencesExModel.id }

                if(findBackFromTemp.isEmpty()){
                    return true
                }
            }
        }

        // Reached only when the scalars match and every list passed both its size and id checks.
        return false
    }
}
