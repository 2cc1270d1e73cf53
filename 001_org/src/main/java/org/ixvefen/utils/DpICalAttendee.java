package org.ixvefen.utils;

public class DpICalAttendee {

/*
 The following are optional parameters for the "ATTENDEE" property.
   

   
       Parameter Name:  CN
   
       Purpose:  To specify the common name to be associated with the
          calendar user specified by the property.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           cnparam    = "CN" "=" param-value
   

   
   
       Parameter Name:  ROLE
   
       Purpose:  To specify the intended role in the activity of the
          calendar user specified by the property.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           roleparam  = "ROLE" "=" ("CHAIR"
                       / "REQ-PARTICIPANT"
                       / "OPT-PARTICIPANT"
                       / "NON-PARTICIPANT"
                       / iana-token / x-name)
                       ; Default is REQ-PARTICIPANT
   

   
       Parameter Name:  CUTYPE
   
       Purpose:  To specify the intended calendar user type, individual,
          group, resource, or unknown, of the calendar user specified by
          the property.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           cutypeparam = "CUTYPE" "=" ("INDIVIDUAL"
                       / "GROUP"
                       / "RESOURCE"
                       / "ROOM"
                       / "UNKNOWN"
                       / iana-token / x-name)
                       ; Default is INDIVIDUAL
   

   
   
       Parameter Name:  MEMBER
   
       Purpose:  To specify the group or list membership of the calendar
          user specified by the property..
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           memberparam = "MEMBER" "=" param-value
   

   
   
       Parameter Name:  RSVP
   
       Purpose:  To specify whether there is an expectation of a favor
          of a reply from the listed attendees.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           rsvpparam  = "RSVP" "=" ("TRUE" / "FALSE")
   

   
   
   
       Parameter Name:  PARTSTAT
   
       Purpose:  To specify the participation status for the calendar
          user specified by the property.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           partstatparam
                      = "PARTSTAT" "=" ("NEEDS-ACTION"
                                      ; Default is NEEDS-ACTION
                      /               "ACCEPTED"
                      /               "DECLINED"
                      /               "TENTATIVE"
                      /               "DELEGATED"
                      /               "COMPLETED"
                      /               "IN-PROCESS"
                      /               iana-token
                      /               x-name
   
                       ; These are the participation statuses for a
                       ; "VEVENT". Default is NEEDS-ACTION.
   
                       ; These are the participation statuses for a
                       ; "VTODO". Default is NEEDS-ACTION.
   
   
                       ; These are the participation statuses for a
                       ; "VJOURNAL". Default is NEEDS-ACTION.
           )
   

   
   
       Parameter Name:  DELEGATED-TO
   
       Purpose:  To specify the calendar users to whom the calendar user
          specified by the property has delegated participation.
   
       Description:  This parameter specifies those calendar users that
          have been delegated to attend the meeting by the attendee.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           delegatedtoparam = "DELEGATED-TO" "="
                                         DQUOTE cal-address DQUOTE
                                         *("," DQUOTE cal-address DQUOTE)
   

   
   
       Parameter Name:  DELEGATED-FROM
   
       Purpose:  To specify the calendar users that have delegated their
          participation to the calendar user specified by the property.
   
       Description:  This parameter specifies those calendar users whom
          have delegated their participation in the meeting to the
          attendee.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           delegatedfromparam = "DELEGATED-FROM" "="
                         DQUOTE cal-address DQUOTE
                               *("," DQUOTE cal-address DQUOTE)
   

   
   
       Parameter Name:  SENT-BY
   
       Purpose:  To specify the calendar user that is acting on behalf
          of the calendar user specified by the property.
   
       Description:  This parameter specifies the calendar user that is
          acting on behalf of the calendar user.  The individual
          represented by the "Organizer" is acting on behalf of
   
   
          the calendar user specified by the property.  Note that
          the "Organizer" must write to the "Attendee" on behalf
          of the delegate.  The "Attendee" cannot write directly
          to the delegate.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           sentbyparam        = "SENT-BY" "=" DQUOTE cal-address DQUOTE
   

   
   
       Parameter Name:  DIR
   
       Purpose:  To specify a reference to a directory entry associated
          with the calendar user specified by the property.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           dirparam           = "DIR" "=" DQUOTE uri DQUOTE
              ;
   
   
           The URI value is the primary content for the directory
          information associated with the calendar user.
   

   
   
       Parameter Name:  LANGUAGE
   
       Purpose:  To specify the language for text values in a
          property or property parameter.
   
       Format Definition:  This property parameter is defined by the
          following notation:
   
           languageparam    = "LANGUAGE" "=" language
   
           language         = <Text identifying a language>
   

   
   
       Parameter Name:  CAL-ADDRESS
   
       Purpose:  To provide the calendar address associated with a
          calendar user.
       Format Definition:  This property parameter is defined by the
          following notation:
   
           cal-addressparam  = "CAL-ADDRESS" "=" DQUOTE uri DQUOTE
   

	
   */		


	public String cn = "";
	public String role = "";
	public String cutype = "";
	public String member = "";
	public String rsvp = "";
	public String partstat = "";
	public String delto = "";
	public String delfrom = "";
	public String sendby = "";
	public String dir = "";
	public String language = "";
	public String cal_address = "";

// ROLES

      private static final String ROLE_CHAIR = "CHAIR";
      private static final String ROLE_REQ_PARTICIPANT = "REQ-PARTICIPANT";
      private static final String ROLE_OPT_PARTICIPANT = "OPT-PARTICIPANT";
      private static final String ROLE_NON_PARTICIPANT = "NON-PARTICIPANT";
}
