/*
 * Holds the settings of one alarm as a serializable bean with no logic of its own: message text
 * and priority, sender, receiver lists, availability and location filters, delivery channel flags,
 * response options and an optional nested escalation configuration. Incident_row rebuilds it from
 * a map with Jackson's ObjectMapper, so the property names taken from these getter and setter
 * names are the keys that data must use. Boxed Boolean and Integer fields start as null, and
 * primitive ones start as false unless initialized otherwise, so a caller reading a boxed value
 * must handle null before unboxing it.
 */
package com.velrovia.standby_vanilla.backend_entities.incident;

import java.io.Serializable;
import java.util.List;

public class AlarmConfiguration implements Serializable {
    /**
     * Fixed so Java serialization accepts previously stored instances; changing it makes them fail
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -4391116718389128479L;
    private String  id;
    private String  name;
    private String  text;
    /**
     * Boxed, so null means not set; unboxing an unset priority or resendCount throws
     * NullPointerException.
     */
    private Integer priority;
    private Integer resendCount;
    private String  sender;
    /**
     * Both receiver lists are stored independently; nothing here derives receivers from
     * rawReceivers, so whoever sets one decides whether the other must follow.
     */
    private List<String> rawReceivers;
    private List<String> receivers;
    /**
     * These three user lists stay null until set; an empty list and null are distinct values to
     * any reader.
     */
    private List<String> alwaysAlarmUsers;
    private List<String> alwaysAlarmUsersIfPresentSomewhere;
    private List<String> alwaysAlarmUsersIfPresentAtAlarmMajorLocation;
    /**
     * The filter flags are Boolean objects with three states: null for unset, true and false.
     */
    private Boolean filterOnlyAvailable;
    private String  filterOnlyLocation;
    private Boolean filterOnlyPresent;
    private String  filterOnlyExactPresentLocation;
    private String  filterOnlyExactPresentMinorLocation;
    private List<String> filterOnlyMultiPresentMinorLocations;
    private Boolean filterOnlyMultiPresentMinorLocationsDynamically;
    private String  filterPresentMinorLocation;
    /**
     * Stays null until a value is set.
     */
    private Integer maxAmountOfPeopleToAlarm;
    /**
     * All five channel flags start false, so a new configuration has no channel enabled until a
     * setter turns one on.
     */
    private boolean sendToApp   = false;
    private boolean sendToSms   = false;
    private boolean sendToPhone = false;
    private boolean sendToPager = false;
    private boolean sendToEmail = false;
    /**
     * Has no initializer, but as a primitive it still starts false.
     */
    private boolean sendToUserPreferred;
    private boolean forceIncludeAlarmeeAsReceiver               = false;
    /**
     * This flag and enableAlarmAppResponse are the only flags that start true.
     */
    private boolean forceSetCurrentUserPresenceLocationAsIncidentLocations = true;
    private boolean enableAlarmAppResponse      = true;
    private boolean enableGroupPhoneCallResponse = false;
    private String colorCode;
    private String baseTemplateId;
    private boolean system = false;
    
    /**
     * Null until set, so callers must check it before reading its fields.
     */
    private UpscalingAlarmConfiguration upscalingAlarmConfiguration;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getText() {return text; }
    public void setText(String text) {this.text = text; }

    public Integer getPriority() { return priority; }
    public void setPriority(Integer priority) { this.priority = priority; }
    
    public Integer getResendCount() { return resendCount; }
    public void setResendCount(Integer resendCount) { this.resendCount = resendCount; }

    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }

    /**
     * List getters and setters pass the reference itself with no copy, so changing a list obtained
     * from or given to this object changes the configuration too.
     */
    public List<String> getRawReceivers() { return rawReceivers; }
    public void setRawReceivers(List<String> rawReceivers) { this.rawReceivers = rawReceivers; }

    public List<String> getReceivers() { return receivers; }
    public void setReceivers(List<String> receivers) { this.receivers = receivers; }

    public List<String> getAlwaysAlarmUsers() { return alwaysAlarmUsers; }
    public void setAlwaysAlarmUsers(List<String> alwaysAlarm) { this.alwaysAlarmUsers = alwaysAlarm; }
    
    public List<String> getAlwaysAlarmUsersIfPresentSomewhere() { return alwaysAlarmUsersIfPresentSomewhere; }
    public void setAlwaysAlarmUsersIfPresentSomewhere(List<String> val) { this.alwaysAlarmUsersIfPresentSomewhere = val; }
    
    public List<String> getAlwaysAlarmUsersIfPresentAtAlarmMajorLocation() { return alwaysAlarmUsersIfPresentAtAlarmMajorLocation; }
    public void setAlwaysAlarmUsersIfPresentAtAlarmMajorLocation(List<String> val) { this.alwaysAlarmUsersIfPresentAtAlarmMajorLocation = val; }
    
    public Boolean getFilterOnlyAvailable() { return filterOnlyAvailable; }
    public void setFilterOnlyAvailable(Boolean filterOnlyAvailable) { this.filterOnlyAvailable = filterOnlyAvailable; }

    public String getFilterOnlyLocation() { return filterOnlyLocation; }
    public void setFilterOnlyLocation(String filterOnlyLocation) { this.filterOnlyLocation = filterOnlyLocation; }

    public Boolean getFilterOnlyPresent() { return filterOnlyPresent; }
    public void setFilterOnlyPresent(Boolean filterOnlyPresent) { this.filterOnlyPresent = filterOnlyPresent; }
    
    public String getFilterOnlyExactPresentLocation() { return filterOnlyExactPresentLocation; }
    public void setFilterOnlyExactPresentLocation(String val) { filterOnlyExactPresentLocation = val; }

    public String getFilterOnlyExactPresentMinorLocation() { return filterOnlyExactPresentMinorLocation; }
    public void setFilterOnlyExactPresentMinorLocation(String val) { filterOnlyExactPresentMinorLocation = val; }

    public List<String> getFilterOnlyMultiPresentMinorLocations() { return filterOnlyMultiPresentMinorLocations; }
    public void setFilterOnlyMultiPresentMinorLocations(List<String> val) { filterOnlyMultiPresentMinorLocations = val; }

    public Boolean getFilterOnlyMultiPresentMinorLocationsDynamically() { return filterOnlyMultiPresentMinorLocationsDynamically; }
    public void setFilterOnlyMultiPresentMinorLocationsDynamically(Boolean val) { filterOnlyMultiPresentMinorLocationsDynamically = val; }

    public String getFilterPresentMinorLocation() { return filterPresentMinorLocation; }
    public void setFilterPresentMinorLocation(String val) { filterPresentMinorLocation = val; }
    
    public Integer getMaxAmountOfPeopleToAlarm() { return maxAmountOfPeopleToAlarm; }
	public void setMaxAmountOfPeopleToAlarm(Integer maxAmountOfPeopleToAlarm) { this.maxAmountOfPeopleToAlarm = maxAmountOfPeopleToAlarm; }
    
    /**
     * Boolean accessors use the get prefix; Jackson and JavaBeans introspection accept it, so the
     * properties are still named sendToApp and so on.
     */
    public boolean getSendToApp() { return sendToApp; }
    public void setSendToApp(boolean sendToApp) { this.sendToApp = sendToApp; }

    public boolean getSendToSms() { return sendToSms; }
    public void setSendToSms(boolean sendToSms) { this.sendToSms = sendToSms; }

    public boolean getSendToPhone() { return sendToPhone; }
    public void setSendToPhone(boolean sendToPhone) { this.sendToPhone = sendToPhone; }

    public boolean getSendToPager() { return sendToPager; }
    public void setSendToPager(boolean sendToPager) { this.sendToPager = sendToPager; }

    public boolean getSendToEmail() { return sendToEmail; }
    public void setSendToEmail(boolean send) { this.sendToEmail = send; }
    
    public boolean getSendToUserPreferred() {
           return sendToUserPreferred;
     }

    public void setSendToUserPreferred(boolean sendToUserPreferred) {
           this.sendToUserPreferred = sendToUserPreferred;
     }
    
    /**
     * The getter and setter for enableAlarmAppResponse are split around the group phone call pair;
     * the two pairs set independent flags.
     */
    public boolean getEnableAlarmAppResponse() { return enableAlarmAppResponse; }
    public void setEnableGroupPhoneCallResponse(boolean val) { enableGroupPhoneCallResponse = val; }
    public boolean getEnableGroupPhoneCallResponse() { return enableGroupPhoneCallResponse; }
    
    public void setEnableAlarmAppResponse(boolean val) { enableAlarmAppResponse = val; }
    
    public boolean getForceIncludeAlarmeeAsReceiver() {
    	return forceIncludeAlarmeeAsReceiver;
    }
    
    public void setForceIncludeAlarmeeAsReceiver(boolean forceIncludeAlarmeeAsReceiver) {
    	this.forceIncludeAlarmeeAsReceiver = forceIncludeAlarmeeAsReceiver;
    }
    
    public boolean getForceSetCurrentUserPresenceLocationAsIncidentLocations() {
    	return forceSetCurrentUserPresenceLocationAsIncidentLocations;
    }
    
    public void setForceSetCurrentUserPresenceLocationAsIncidentLocations(boolean forceSetCurrentUserPresenceLocationAsIncidentLocations) {
    	this.forceSetCurrentUserPresenceLocationAsIncidentLocations = forceSetCurrentUserPresenceLocationAsIncidentLocations;
    }
    
    /**
     * Stored as given; no format is checked here.
     */
    public String getColorCode() { return colorCode; }
    public void setColorCode(String colorCode) { this.colorCode = colorCode; }
    
    /**
     * Holds only an identifier string; the template itself is not held here.
     */
    public String getBaseTemplateId() { return baseTemplateId; }
    public void setBaseTemplateId(String baseTemplateId) { this.baseTemplateId = baseTemplateId; }
    
    /**
     * Plain flag defaulting to false; nothing in this class reads it.
     */
    public boolean getSystem() { return system; }
    public void setSystem(boolean val) { this.system = val; }
    
    /**
     * The setter replaces the whole nested object, and passing null removes it.
     */
    public UpscalingAlarmConfiguration getUpscalingAlarmConfiguration() { return upscalingAlarmConfiguration; }
    public void setUpscalingAlarmConfiguration(UpscalingAlarmConfiguration val) { this.upscalingAlarmConfiguration = val; }
}
