/*
 * Declares the app's HTTP API as a Retrofit 1 interface: each method maps to one server endpoint,
 * and Retrofit builds the request from the annotations and converts the response body into the
 * declared return type. Calls are synchronous and return the converted body, except the methods
 * that return a raw Response. Arguments become query parameters, path segments, a JSON body or
 * multipart parts, depending on their annotation. Boxed query arguments such as Boolean or Long
 * may be passed as null, and Retrofit then leaves that parameter out. Primitive ones are always
 * sent.
 */
package com.velrovia.standby_vanilla.rest;

import com.velrovia.standby_vanilla.backend_entities.GeofenceData;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.backend_entities.Message;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.backend_entities.incident.AlarmConfiguration;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.backend_entities.timeline.Slot;
import com.velrovia.standby_vanilla.model.AdditionalDataForAlarm;
import com.velrovia.standby_vanilla.model.AppVersionInfo;
import com.velrovia.standby_vanilla.model.LocationGroups;
import com.velrovia.standby_vanilla.model.LocationIdentifier;
import com.velrovia.standby_vanilla.model.MeridianInfo;
import com.velrovia.standby_vanilla.model.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.EncodedPath;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Callers get an implementation from a Retrofit RestAdapter, which also supplies the base URL, the
 * converter and any shared headers for every path below.
 */
public interface StandByRestService {

	/**
	 * Each channel comes back as a flat string-to-string map, so every field value arrives as a
	 * String.
	 */
	@GET("/channels")
	public List<HashMap<String, String>> getChannels();

	/**
	 * Gets groups (or teams)
	 */
	@GET("/mobile/groups")
	public Set<Group> getGroups(@Query("strict") Boolean strict);

	/**
	 * Gets groups (or teams)
	 * @param strict: Add this argument to ensure only the group of which the user is an owner
	 * of is returned
	 */
	@GET("/mobile/groupsBalance")
	public Map<String, List<Map<String, Object>>> getGroups(@Query("start") Long start,
															@Query("end") Long end, @Query("strict") Boolean strict);

	/**
	 * The uuids list is sent under the query name keys; leaving strict null omits it, so the
	 * server applies its own default.
	 */
	@GET("/mobile/groupsWithMembers")
	public Map<String, Map<String, Map<String, Object>>> getGroupsWithMembers(@Query("keys") List<String> uuids,
																			  @Query("strict") Boolean strict);


	/**
	 * Gets alert
	 */
	@GET("/mobile/alerts")
	public List<Question> getAlerts(@Query("since") Long since,
													 @Query("state") String state);

	/**
	 * Adds alert
	 */
	@POST("/mobile/alert")
	public String addAlert(@Body Question alert);

	/**
	 * Updates alert
	 */
	@PUT("/mobile/alert")
	public String updateAlert(@Query("questionId") String questionId, @Body Question alert);

	/**
	 * The raw HashMap body goes through the converter as it stands, so its keys become the JSON
	 * field names the server receives.
	 */
	@POST("/login")
	Map<String, String> loginExtended(@Body HashMap map);

	/**
	 * The phone argument is sent as the uuid query parameter and pincode as pass, so the Java
	 * parameter names differ from the wire names.
	 */
	@GET("/login")
	Map<String, String> login(@Query("uuid") String phone,
							  @Query("pass") String pincode,
							  @Query("location") String locationIdentifier,
							  @Query("platform") String platform,
							  @Query("os") String os
	);

	/**
	 * Takes no user id; the session that is logged out comes from whatever the adapter attaches to
	 * each request.
	 */
	@GET("/logout")
	List<Boolean> logout(@Query("platform") String platform,
						 @Query("os") String os
	);

	@GET("/mobile/assemblies")
	List<Map<String, String>> getAssemblies();

	@GET("/acl")
	public Map<String, Object> getAcl();

	/**
	 * With time or strict left null, that parameter is not sent at all.
	 */
	@GET("/mobile/monitors")
	public Map<String, Map<String, Slot>> getMonitorsWithState(@Query("time") Long time, @Query("strict") Boolean strict);

	/**
	 * Updates the presence with the Meridian info.
	 */
	@PUT("/mobile/presence")
	public List<String> updateMeridianInfo(@Body MeridianInfo presence);

	/**
	 * Like loginExtended, this takes an untyped map body, so its keys are the wire field names.
	 */
	@POST("/incident")
	public List<String> sendAlarm(@Body HashMap alarm);

	/**
	 * Takes no arguments, unlike sendAlarmWithPresetById, which names the preset in the path and
	 * adds extra data in the body.
	 */
	@POST("/incident/preset")
	public List<String> sendAlarmWithPreset();

	@POST("/incident/preset/{alarmPresetId}")
	public List<String> sendAlarmWithPresetById(@Path("alarmPresetId") String alarmPresetId,
												@Body AdditionalDataForAlarm body);



	/**
	 * All four arguments are always sent because the times are primitives; the boolean result is
	 * the converted response body.
	 */
	@PUT("/mobile/slot")
	public boolean setSlot(@Query("startTime") long startTime, @Query("endTime") long endTime, @Query("desc") String desc, @Query("occurence") String occurence);

	/**
	 * A null response Boolean drops the response parameter from the query.
	 */
	@PUT("/incident/response")
	public List<Boolean> respondToAlarm(@Query("incidentId") String incidentId,
										@Query("response") Boolean response);

	/**
	 * Takes the same four slot parameters as setSlot, plus a uuid that goes into the path
	 * unencoded. The caller must therefore pass an already URL-safe value.
	 */
	@GET("/shortage_precheck/{uuid}")
	public ArrayList<Map<String, Object>> getShortagePrecheck(@EncodedPath("uuid") String uuid,
															  @Query("startTime") long startTime,
															  @Query("endTime") long endTime,
															  @Query("desc") String desc,
															  @Query("occurence") String occurence);

	/**
	 * Templates come back keyed by string and are converted straight into AlarmConfiguration
	 * objects.
	 */
	@GET("/incident/config/templates")
	public Map<String, AlarmConfiguration> getAlarmTemplates(@Query("excludeSystem") Boolean excludeSystem);

	/**
	 * Unlike getAlarmTemplates, the single template stays an untyped map.
	 */
	@GET("/incident/config/template")
	public Map<String, Object> getAlarmTemplate();

	/**
	 * The uuid is inserted into the path without encoding, so it must already be URL-safe.
	 */
	@GET("/domain/locations/{uuid}")
	public List<HashMap<String, String>> getLocations(@EncodedPath("uuid") String uuid);

	/**
	 * Fetches the basic user information of an user.
	 */
	@GET("/userdata/{uuid}")
	public Map<String, Object> getUserData(@EncodedPath("uuid") String uuid);

	/**
	 * Takes no arguments; the domain is resolved on the server side for the current session.
	 */
	@GET("/domain")
	public List<String> getDomain();

	/**
	 * Reads back the same resource that setLocation posts to.
	 */
	@GET("/domain/location")
	public List<String> getCurrentLocation();

	/**
	 * The plain String body still passes through the converter rather than going out as raw text.
	 */
	@POST("/domain/location")
	public List<Boolean> setLocation(@Body String location);

	/**
	 * The fixed add query is part of the relative URL, and Retrofit appends it after substituting
	 * the encoded incident id.
	 */
	@GET("/incident/id/{incidentId}?add=4")
	public Map<String, Object> getAlarmById(@Path("incidentId") String incidentId);

	/**
	 * The path keeps its trailing slash, and limit is a primitive, so it is always sent.
	 */
	@GET("/incident/recent/")
	public List<Incident_row> getRecentAlarms(@Query("limit") int limit);

	/**
	 * Settings come back as an untyped map, so callers must cast each value themselves.
	 */
	@GET("/settings")
	public Map<String, Object> getSettings();

	/**
	 * The response is converted straight into a GeofenceData object.
	 */
	@GET("/geofence")
	public GeofenceData getGeofenceData();

	/** * Multi part file upload of recorded audio string */
	@Multipart
	@POST("/media/audio")

	public List<String> uploadRecordedAudio(
			@Part("recording") TypedFile recording,
			@Part("description") String description
	);

	/**
	 * Gets messages (chat messages)
	 */
	@GET("/mobile/messages")
	public SortedSet<Message> getMessages(@Query("since") String since, @Query("status") String status, @Query("limit") Integer limit);

	/**
	 * Adds message (chat)
	 */
	@POST("/mobile/message")
	public Message sendMessage(@Body Message message);

	/**
	 * Updates message (chat).
	 */
	@PUT("/mobile/message")
	public String updateMessage(@Body Message message);

	/**
	 * Gets the user's own data
	 */
	@GET("/userdata")
	public Map<String, Object> getOwnUserData();

	/**
	 * Gets the user presence
	 */
	@GET("/mobile/presence")
	public Map<String, Object> getPresence(@Query("extra") Boolean withGeofence);

	/**
	 * Gets the presence locations
	 */
	@GET("/mobile/locations")
	public List<String> getPresenceLocations();

	/**
	 * Gets all the state labels
	 */
	@GET("/mobile/states")
	public Set<String> getStateLabels();

	/**
	 * Gets the location groups from the network
	 */
	@GET("/network/locationgroups")
	public LocationGroups[] getLocationGroups();

	/**
	 * Gets the presence configuration for Android
	 */
	@GET("/mobile/presence/configuration?os=android")
	public Map<String, Map<String, Object>> getPresenceMode();

	/**
	 * Gets the geofence list (all geofences from user + network)
	 */
	@GET("/mobile/locations/geocircles")
	public List<HashMap<String, Object>> getOwnLocationGeofences();

	/**
	 * Gets all the members of the user
	 */
	@GET("/network/all/members")
	public List<HashMap<String, Object>> getAllMembers();

	/**
	 * Gets the user presence from all members
	 */
	@GET("/network/all/members/presence")
	public List<HashMap<String, Object>> getAllMembersPresence();

	/**
	 * Updates the presence of a user by location name
	 */
	@PUT("/mobile/presence/locationname")
	public List<Boolean> setLocationPresenceByLocationName(
			@Query("presence") boolean presence,
			@Query("location") String name,
			@Query("locationId") String locationId,
			@Query("uid") String uuid
	);

	/**
	 * presence is a primitive and always sent; a null ssid or uuid is omitted.
	 */
	@PUT("/mobile/presence/ssid")
	public List<Boolean> setLocationPresenceBySsid(@Query("presence") boolean presence,
												   @Query("ssid") String ssid,
												   @Query("uid") String uuid
	);

	/**
	 * Unlike the name and SSID variants, no user id is passed here.
	 */
	@PUT("/mobile/presence/manual")
	public List<Boolean> setLocationPresenceManually(@Query("presence") boolean presence,
													 @Query("location") String name
	);

	/**
	 * The Boolean flag is boxed, so passing null omits it.
	 */
	@PUT("/mobile/presence/minor/bssid")
	public List<Boolean> setPresenceMinorLocationByBssid(
			@Query("bssid") String bssid,
			@Query("useBssidAsDefaultMinorName") Boolean useBssidAsDefaultMinorName
	);

	/**
	 * Has the same shape as the BSSID variant but keys the location by MAC address.
	 */
	@PUT("/mobile/presence/minor/mac")
	public List<Boolean> setPresenceMinorLocationByMac(
			@Query("mac") String mac,
			@Query("useMacAsDefaultMinorName") Boolean useMacAsDefaultMinorName
	);

	/**
	 * The beacon fields are all strings, and any that are null are dropped from the query.
	 */
	@PUT("/mobile/presence/minor/beacon")
	public List<Boolean> setPresenceMinorLocationByBeaconData(
			@Query("uuid") String uuid,
			@Query("major") String major,
			@Query("minor") String minor
	);

	/**
	 * Takes only a location name, with none of the identifier flags used by the other
	 * minor-location setters.
	 */
	@PUT("/mobile/presence/minor")
	public List<Boolean> setPresenceMinorLocation(@Query("location") String name);

	/**
	 * The AppVersionInfo body is serialized by the converter, and the reply stays an untyped map.
	 */
	@POST("/mobile/version/info")
	public Map<String, Object> mobileVersionCheck(
			@Body AppVersionInfo appVersionInfoBody
	);

	/**
	 * Get the upcoming generated timeslots
	 */
	@GET("/mobile/slotsCombined")
	public List<Slot> getSlotsCombined(@Query("from") Long startTime, @Query("to") Long endTime);

	/**
	 * Get the current generated timeslots
	 */
	@GET("/mobile/current")
	public Map<String, Object> getCurrent(@Query("start") Long fromTime, @Query("end") Long toTime, @Query("strict") Boolean strict, @Query("excludeAssemble") Boolean excludeAssemble);

	/**
	 * Returns the raw Response, so the caller reads the status and body itself; nothing is
	 * converted.
	 */
	@POST("/resources")
	Response setResources(@Body HashMap map);

	/**
	 * The response body is converted to a primitive boolean.
	 */
	@GET("/mobile/testversion")
	public boolean testVersion(@Query("version") String version, @Query("cleanup") Boolean cleanup);

	/**
	 * Starts calling process
	 */
	@GET("/mobile/callUser")
	public List<Boolean> startCalling(@Query("uuid") String uuid);

	/**
	 * POST with no parameters; the token is taken from the returned list.
	 */
	@POST("/twilio/token")
	public List<String> twilioToken();

	/**
	 * statusType is sent as a free string; no value set is enforced here.
	 */
	@PUT("/incident/response/status")
	public List<Boolean> updateAlarmResponseStatus(@Query("incidentId") String incidentId,
												   @Query("statusType") String statusType);

	/**
	 * Mixes an encoded path id, an always-sent square flag and a file part. The raw Response is
	 * returned unconverted.
	 */
	@Multipart
	@POST("/user/avatar/{memberId}/photo")
	Response uploadUserAvatar(@Path("memberId") String memberId, @Query("square") boolean square, @Part("file") TypedFile file);

	/**
	 * Returns only the SSID identifiers, while getLocationIdentifiers returns typed objects for
	 * all of them.
	 */
	@GET("/mobile/locationIdentifiers/ssid")
	public List<String> getLocationSsidIdentifiers();

	/**
	 * The list elements are converted into LocationIdentifier objects.
	 */
	@GET("/mobile/locationIdentifiers")
	public List<LocationIdentifier> getLocationIdentifiers();

	/**
	 * locationID is URL-encoded into the path, and each collection comes back as a Zone.
	 */
	@GET("/network/locations/{locationID}/collections")
	public List<Zone> getLocationCollections(@Path("locationID") String locationID);

	/**
	 * Each of the six String arguments becomes its own multipart part, so the whole log text
	 * travels in the single log part.
	 */
	@Multipart
	@POST("/mobile/applog")

	public Map<String, String> uploadLogs(@Part("subject") String title,
										  @Part("description") String description,
										  @Part("name") String name,
										  @Part("phone") String phone,
										  @Part("email") String email,
										  @Part("log") String logData
	);
}
