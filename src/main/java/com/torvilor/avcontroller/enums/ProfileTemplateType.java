/*
 * Catalogue of profile templates, each pairing a numeric template id with a human-readable
 * category label; both are fixed per constant and read through getters.
 */
package com.torvilor.avcontroller.enums;

public enum ProfileTemplateType {
    AUDIO_VIDEO_AVB(81L,"Audio Video AVB"),
    POLY_STUDIONET(508L,"Poly StudioNet Modular Room Switch"),
    VISIONARY_ADVANCED_MULTI_DOMAIN(605L,"Visionary Advanced Multi-Domain"),
    G_AND_D(700L,"G&D KVM-over-IP"),
    URC(701L,"URC Automation"),
    AVID(702L,"Avid S6L");

    /**
     * Boxed Long, but every constant passes a non-null literal, so the getter never returns null.
     */
    private final Long profileTemplateId;
    private final String profileCategory;

    ProfileTemplateType(Long profileTemplateId, String profileCategory) {
        this.profileTemplateId = profileTemplateId;
        this.profileCategory=profileCategory;
    }

    public Long getProfileTemplateId(){
        return profileTemplateId;
    }

    public String getProfileCategory() {
        return profileCategory;
    }
}
