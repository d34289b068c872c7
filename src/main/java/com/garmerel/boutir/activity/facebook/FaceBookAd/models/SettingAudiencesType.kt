/*
 * Lists the audience setting categories, each carrying a string typeName.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

enum class SettingAudiencesType(val typeName: String) {
    normal("normal"),
    behaviors("behaviors"),
    familyStatuses("familyStatuses"),
    income("income"),
    industries("industries"),
    interests("interests"),
    lifeEvents("lifeEvents"),
    productAudiences("productAudiences"),
    customAudiences("customAudiences"),
    excludedCustomAudiences("excludedCustomAudiences"),
    locales("locales"),
    /**
     * This typeName and the one for jobTitles are snake_case and differ from the constant name, so
     * lookups by name and by typeName are not interchangeable.
     */
    geoLocations("geo_locations"),
    employers("employers"),
    jobTitles("job_titles"),
    schools("schools"),
    majors("majors")
}
