/*
 * Complaint type, subtype and step codes plus string keys for complaint form fields.
 */
package com.calbelix.mobileiq.constants;

/**
 * 投诉报修相关常量定义
 */

public interface ComplaintConstants {

    int typeZero = 0 ;

    /**
     * Type values 1 and 2 are not declared here.
     */
    int  typeThree=3 ;
    int typeFour= 4 ;
    int typeFive=5 ;
    int typeSix=6 ;
    int typeSeven=7 ;

    int subtypeZero= 0 ;

    int subtypeOne= 1 ;
    int stepOne= 1 ;
    int stepTwo=2 ;

    String commitTokenKey="key_commit_token" ;

    String statusSyncCommentsKey="key_status_sync_comments" ;
    String typeNameKey= "key_type_name" ;
    String businessTypeNameKey="key_business_type_name" ;
    String timeSlotKey="key_time_slot" ;
    String phoneNumInputKey="key_phone_num_input" ;
    String userContentInputKey="key_user_content_input" ;

    String complaintsTypeKey="key_complaints_type" ;
    String complaintsBusinessTypeKey="key_complaints_business_type" ;
    String timeSlotTypeKey="key_time_slot_type" ;
    String problemOccursTypeKey="key_problem_occurs_type" ;
    String problemOccursTypeValueKey="key_problem_occurs_type_element_value" ;
    String problemPositionTypeValueKey="key_problem_position_type_element_value" ;

    /**
     * DiagnosisConstants has a field of the same name holding "dgns_result", so which interface a
     * reference resolves to changes the key used.
     */
    String dgnsResultKey="key_dgns_result" ;
    String emptyString="" ;

}
