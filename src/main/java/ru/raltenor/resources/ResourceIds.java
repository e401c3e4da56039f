/*
 * Holds int string ids in the nested AllStringIds class, of the kind other code here passes to
 * Context.getString. Each constant is a compile-time constant, so javac copies its value into
 * every class that reads it, and a changed value takes effect there only after those classes are
 * recompiled. No two constants in AllStringIds share a value, and nothing here is computed at run
 * time.
 */
package ru.raltenor.resources;

public final class ResourceIds {
    /**
     * Code that needs only km, m or the abc_ group can read the same values from
     * ResourceIdsSubset.SubsetStringIds; LocationUtils.formatDistance reads km and m from there,
     * not from this class.
     */
    public static final class AllStringIds {
         /**
          * km and m keep the same values as their namesakes in ResourceIdsSubset.SubsetStringIds,
          * but nothing ties the two declarations together, so a value edited in one place is not
          * picked up in the other.
          */
         public static final int km = 2131689571;
         public static final int no_demo_content = 2131689633;
         /**
          * The error_ constants, login_session_expired and no_demo_content are not declared in
          * ResourceIdsSubset, so this class is their only source.
          */
         public static final int error = 2131689547;
         public static final int error_authorization_required = 2131689549;
         public static final int error_unsupported = 2131689557;
         public static final int error_other = 2131689553;
         public static final int login_session_expired = 2131689578;
         public static final int error_wrong_param = 2131689558;
         public static final int error_unknown = 2131689556;
         public static final int error_login_pass = 2131689552;
         public static final int error_internet = 2131689551;
         public static final int error_atempts_exceeded = 2131689548;
         public static final int m = 2131689580;
         public static final int error_internal_server = 2131689550;
         public static final int error_server_down = 2131689554;
         public static final int error_server_try_later = 2131689555;

        /**
         * From here to the end of the class, each constant repeats the value of the same-named
         * constant in ResourceIdsSubset.SubsetStringIds.
         */
        public static final int abc_action_bar_home_description = 2131689472;
        public static final int abc_action_bar_home_description_format = 2131689473;
        public static final int abc_action_bar_home_subtitle_description_format = 2131689474;
        public static final int abc_action_bar_up_description = 2131689475;
        public static final int abc_action_menu_overflow_description = 2131689476;
        public static final int abc_action_mode_done = 2131689477;
        public static final int abc_activity_chooser_view_see_all = 2131689478;
        public static final int abc_activitychooserview_choose_application = 2131689479;
        public static final int abc_capital_off = 2131689480;
        public static final int abc_capital_on = 2131689481;
        public static final int abc_font_family_body_1_material = 2131689482;
        public static final int abc_font_family_body_2_material = 2131689483;
        public static final int abc_font_family_button_material = 2131689484;
        public static final int abc_font_family_caption_material = 2131689485;
        public static final int abc_font_family_display_1_material = 2131689486;
        public static final int abc_font_family_display_2_material = 2131689487;
        public static final int abc_font_family_display_3_material = 2131689488;
        public static final int abc_font_family_display_4_material = 2131689489;
        public static final int abc_font_family_headline_material = 2131689490;
        public static final int abc_font_family_menu_material = 2131689491;
        public static final int abc_font_family_subhead_material = 2131689492;
        public static final int abc_font_family_title_material = 2131689493;
        public static final int abc_search_hint = 2131689494;
        public static final int abc_searchview_description_clear = 2131689495;
        public static final int abc_searchview_description_query = 2131689496;
        public static final int abc_searchview_description_search = 2131689497;
        public static final int abc_searchview_description_submit = 2131689498;
        public static final int abc_searchview_description_voice = 2131689499;
        public static final int abc_shareactionprovider_share_with = 2131689500;
        public static final int abc_shareactionprovider_share_with_application = 2131689501;
        public static final int abc_toolbar_collapse_description = 2131689502;
        public static final int search_menu_title = 2131689695;
        public static final int status_bar_notification_info_overflow = 2131689704;
    }
}
