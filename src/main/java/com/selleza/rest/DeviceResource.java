/*
 * Serves the "devices" REST collection: device records and settings, configs, update checks,
 * notes, contacts, tags, connection addresses, reboots, rules and CARP state, as JSON unless a
 * method says otherwise. Each handler is guarded by a Shiro permission annotation, and most
 * per-device paths also validate the path id with @DeviceAccessible before the body runs. Handlers
 * do almost no work themselves: they forward ids and bodies to one of nine injected services and
 * turn the result into a response. Request-style calls map a false service result to 406. Reboots
 * and rule updates are started by one call and read back by id through another, which answers 204
 * while no record is found.
 */
package com.selleza.rest;

import com.selleza.rules.RuleChangeList;
import com.selleza.rules.exceptions.RuleChangeException;
import com.selleza.services.ConfigService;
import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceLatestService;
import com.selleza.services.DeviceService;
import com.selleza.services.DeviceTagService;
import com.selleza.services.DeviceUpdateService;
import com.selleza.services.PerformanceStatsService;
import com.selleza.services.RulesService;
import com.selleza.services.ServiceControlService;
import com.selleza.services.dto.AliasOrRuleUpdateFailure;
import com.selleza.services.dto.CarpBackupServicesDTO;
import com.selleza.services.dto.CarpStatusDTO;
import com.selleza.services.dto.ConfigRestoreCreateResponse;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.ContactCreateRequest;
import com.selleza.services.dto.DeviceCreateDto;
import com.selleza.services.dto.DeviceRebootCreateRequest;
import com.selleza.services.dto.DeviceRebootCreateResponse;
import com.selleza.services.dto.DeviceUpdateDto;
import com.selleza.services.dto.NoteCreateRequest;
import com.selleza.services.dto.RichConfig;
import com.selleza.services.dto.RulesDto;
import com.selleza.services.dto.RulesStatesDto;
import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.ServiceControlResponse;
import com.selleza.services.valdation.DeviceAccessible;
import com.selleza.services.valdation.DeviceGroupAccessible;
import com.selleza.services.valdation.DevicesAccessible;
import com.selleza.services.valdation.SshConfigRequiredIfNoGlobal;
import com.selleza.storage.entities.Address;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigHistory;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Contact;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdateCheck;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.Note;
import com.selleza.storage.entities.RulesUpdate;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Tag;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("devices")
@Produces(MediaType.APPLICATION_JSON)
public class DeviceResource extends RestResource {
	private static final Logger logger = LoggerFactory.getLogger(DeviceResource.class);

    private final DeviceService deviceService;

    private final DeviceUpdateService deviceUpdateService;

    private final ConfigService configService;

    private final DeviceLatestService deviceLatestService;

    private final ServiceControlService serviceControlService;

    private final DeviceTagService deviceTagService;

    private final ConnectionAddressService connectionAddressService;

    private final PerformanceStatsService performanceStatsService;
    
    private final RulesService ruleService;

    /**
     * Every collaborator arrives through this constructor and is kept in a final field, so a
     * resource instance carries no per-request state.
     */
    @Inject
    public DeviceResource(DeviceService deviceService, DeviceUpdateService deviceUpdateService, ConfigService configService, DeviceLatestService deviceLatestService,
                          ServiceControlService serviceControlService, DeviceTagService deviceTagService, ConnectionAddressService connectionAddressService
    					, PerformanceStatsService performanceStatsService, RulesService ruleService) {
        this.deviceService = deviceService;
        this.deviceUpdateService = deviceUpdateService;
        this.configService = configService;
        this.deviceLatestService = deviceLatestService;
        this.serviceControlService = serviceControlService;
        this.deviceTagService = deviceTagService;
        this.connectionAddressService = connectionAddressService;
        this.performanceStatsService = performanceStatsService;
        this.ruleService = ruleService;
    }

    /**
     * Unlike the id-based lookups, no accessibility constraint is attached here; at this layer
     * only the devices:read permission gates the list returned by getAll.
     */
    @GET
    @RequiresPermissions("devices:read")
    public List<Device> all() {
        return deviceService.getAll();
    }

    @POST
    @Path("list")
    @RequiresPermissions("devices:read")
    public List<Device> get(@NotNull @DevicesAccessible List<UUID> deviceIds) {
        return deviceService.getByIds(deviceIds);
    }

    @GET
    @Path("{id}")
    @RequiresPermissions("devices:read")
    public Device get(@DeviceAccessible @PathParam("id") UUID id) {
        return deviceService.getById(id);
    }

    @POST
    @RequiresPermissions("devices:create")
    public Response create(@Valid @NotNull DeviceCreateDto dto) {
        Device device = deviceService.create(dto);
        // createCreatedResponse from RestResource turns the new device id into a 201 Created reply
        // instead of returning the entity.
        return createCreatedResponse(device.getId());
    }

    @PUT
    @Path("{id}")
    @RequiresPermissions("devices:update")
    public Device fullUpdate(@DeviceAccessible @PathParam("id") UUID id, @Valid @NotNull DeviceUpdateDto dto) {
        // The path id overwrites whatever id the body carried, so the update always targets the
        // device that @DeviceAccessible just checked.
        dto.setId(id);
        return deviceService.fullUpdate(dto);
    }

    @DELETE
    @Path("{id}")
    @RequiresPermissions("devices:delete")
    public Response deleteDevice(@DeviceAccessible @PathParam("id") UUID id) {
        // Deletion is only requested here; the service's boolean says whether the request was
        // taken, and false becomes 406 NOT_ACCEPTABLE rather than an error.
        boolean requestAccepted = deviceService.requestDeletionOfDevice(id, false);

        if (requestAccepted) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

    @POST
    @Path("{id}/sshconfig")
    @RequiresPermissions("devices:update")
    public Device updateSshConfig(@DeviceAccessible @PathParam("id") UUID id, @Valid @SshConfigRequiredIfNoGlobal SshConfig sshConfig) {
        // The body must pass both bean validation and @SshConfigRequiredIfNoGlobal before
        // updateSshConfig runs.
        return deviceService.updateSshConfig(id, sshConfig);
    }

    @POST
    @Path("{id}/location")
    @RequiresPermissions("devices:update")
    public Device updateLocation(@DeviceAccessible @PathParam("id") UUID id, @Valid Address location) {
        return deviceService.updateLocation(id, location);
    }

    @POST
    @Path("{id}/intervals")
    @RequiresPermissions("devices:update")
    public Device updateIntervals(@DeviceAccessible @PathParam("id") UUID id, @Valid Intervals intervals) {
        return deviceService.updateIntervals(id, intervals);
    }

    @POST
    @Path("{id}/disabled")
    @RequiresPermissions("devices:update")
    public Device updateDisabled(@DeviceAccessible @PathParam("id") UUID id, @Valid Disabled disabled) {
        return deviceService.updateDisabled(id, disabled);
    }

    @POST
    @Path("{id}/configHistory")
    @RequiresPermissions("devices:update")
    public Device updateConfigHistory(@DeviceAccessible @PathParam("id") UUID id, @Valid ConfigHistory configHistory) {
        // The history settings are stored first, so the cleanup that follows runs after them and
        // the returned device already reflects them.
        Device device = deviceService.updateConfigHistory(id, configHistory);
        // A fresh single-thread executor runs deleteOldConfigs off the request thread; the
        // response does not wait for it, and a failure inside the cleanup cannot change the reply.
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(deviceService::deleteOldConfigs);
        // shutdown lets the one queued task finish but accepts nothing further, so the executor's
        // thread ends once the cleanup completes instead of lingering.
        es.shutdown();
        return device;
    }

    @POST
    @Path("{id}/deviceGroup")
    @RequiresPermissions("devices:update")
    public Device updateDeviceGroup(@DeviceAccessible @PathParam("id") UUID id, @DeviceGroupAccessible UUID deviceGroupId) {
        // Two checks apply: the device through the path id and the target group through
        // @DeviceGroupAccessible on the UUID in the body.
        return deviceService.updateDeviceGroup(id, deviceGroupId);
    }

    @POST
    @Path("{id}/tags")
    @RequiresPermissions("devices:update")
    public Device updateTags(@DeviceAccessible @PathParam("id") UUID id, Set<Tag> tags) {
        return deviceService.updateTags(id, tags);
    }

    @GET
    @Path("{id}/configs")
    @RequiresPermissions({"devices:read", "configs:read"})
    public List<Config> getConfigs(@DeviceAccessible @PathParam("id") UUID id) {
        // The search DTO takes a list of devices, so the single path id is wrapped in a
        // one-element list.
        return configService.search(new ConfigsSearchDto(Collections.singletonList(id)));
    }

    @POST
    @Path("{id}/configs")
    @RequiresPermissions("configs:create")
    public Response requestConfigCheck(@DeviceAccessible @PathParam("id") UUID id) {
        // Only requests a config check; a false result from the service becomes 406, as with
        // deletion.
        boolean requestAccepted = configService.requestConfigCheckForDevice(id);

        if (requestAccepted) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

    @POST
    @Path("{id}/configRestore/{configId}")
    @RequiresPermissions("config_restores:create")
    public ConfigRestoreCreateResponse restoreConfigOnDevice(@DeviceAccessible @PathParam("id") UUID deviceId,
                                                             @PathParam("configId") UUID configId) {
        // The service takes the config id first and the device id second, the reverse of their
        // order in the path.
        return configService.requestConfigRestoreOnDevice(configId, deviceId);
    }

    @POST
    @Path("{id}/configRestoreXml/{configId}")
    @Consumes(MediaType.APPLICATION_XML)
    @RequiresPermissions("config_restores:create")
    public ConfigRestoreCreateResponse restoreConfigXmlOnDevice(@DeviceAccessible @PathParam("id") UUID deviceId,
                                                                @PathParam("configId") UUID configId,
                                                                @NotNull String configXml) {
        // The XML arrives as the raw request body string, hence the XML @Consumes, and @NotNull
        // rejects a missing body before both ids and the text are passed on.
        return configService.requestConfigXmlRestoreOnDevice(configXml, configId, deviceId);
    }

    @GET
    @Path("{id}/configs/latest")
    @RequiresPermissions({"devices:read", "configs:read"})
    @Produces(MediaType.APPLICATION_XML)
    public String getLatestConfigXml(@DeviceAccessible @PathParam("id") UUID id) {
        // Overrides the class-level JSON type: the stored config content is returned verbatim as
        // XML text rather than wrapped in JSON.
        return configService.getLatestForDevice(id).getContent();
    }
    
    @GET
    @Path("{id}/configs/latestCached")
    @RequiresPermissions({"devices:read", "configs:read"})
    public RichConfig getLatestCachedConfig(@DeviceAccessible @PathParam("id") UUID id) {
        // Unlike getLatestConfigXml, this returns the RichConfig object serialized as JSON.
        return configService.getLatestRichConfigForDevice(id);
    }

    @POST
    @Path("{id}/updateChecks")
    @RequiresPermissions("device_update_checks:create")
    public Response requestUpdateCheck(@DeviceAccessible @PathParam("id") UUID id) {
        // Same accept-or-406 mapping, for an update check request.
        boolean requestAccepted = deviceUpdateService.requestUpdateCheckForDevice(id);

        if (requestAccepted) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }

    @GET
    @Path("{id}/updateChecks")
    @RequiresPermissions("device_update_checks:read")
    public List<DeviceUpdateCheck> getUpdateChecks(@DeviceAccessible @PathParam("id") UUID id) {
        // Returns every stored update check for the device; the single latest one is served
        // separately under updateChecks/latest.
        return deviceUpdateService.getUpdateChecksForDevice(id);
    }

    @GET
    @Path("{id}/updateChecks/latest")
    @RequiresPermissions("device_update_checks:read")
    public DeviceUpdateCheck getUpdateCheck(@DeviceAccessible @PathParam("id") UUID id) {
        return deviceUpdateService.getLatestUpdateCheckForDevice(id);
    }

    @GET
    @Path("{id}/updates")
    @RequiresPermissions("device_updates:read")
    public List<DeviceUpdate> getUpdates(@DeviceAccessible @PathParam("id") UUID id) {
        return deviceUpdateService.getUpdatesForDevice(id);
    }

    @GET
    @Path("{id}/notes")
    @RequiresPermissions("notes:read")
    public List<Note> getNotes(@DeviceAccessible @PathParam("id") UUID id) {
        return deviceService.getNotesForDevice(id);
    }

    @GET
    @Path("{id}/latest")
    @RequiresPermissions("devices:read")
    public Latest getLatest(@DeviceAccessible @PathParam("id") UUID id) {
        return deviceService.getLatestForDevice(id);
    }

    @POST
    @Path("{id}/notes")
    @RequiresPermissions("notes:create")
    public Response createNote(@DeviceAccessible @PathParam("id") UUID id, @Valid @NotNull NoteCreateRequest dto) {
        Note note = deviceService.createNote(id, dto);
        // The Location names the new note under its device: devices/<deviceId>/notes/<noteId>.
        return Response.created(getUriBuilderToSelf().path("{id}/notes/{noteId}").build(id, note.getId())).build();
    }

    @DELETE
    @Path("{deviceId}/notes/{noteId}")
    @RequiresPermissions("notes:delete")
    public Response deleteNote(@DeviceAccessible @PathParam("deviceId") UUID deviceId,
                               @PathParam("noteId") UUID noteId) {
        // Replies 200 with no body once deleteNote returns without throwing.
        deviceService.deleteNote(deviceId, noteId);
        return Response.ok().build();
    }

    @GET
    @Path("{id}/contacts")
    @RequiresPermissions("contacts:read")
    public List<Contact> getContacts(@DeviceAccessible @PathParam("id") UUID id) {
        return deviceService.getContactsDevice(id);
    }

    @POST
    @Path("{id}/contacts")
    @RequiresPermissions("contacts:create")
    public Response createContact(@DeviceAccessible @PathParam("id") UUID id, @Valid @NotNull ContactCreateRequest dto) {
        Contact contact = deviceService.createContact(id, dto);
        // Same Location pattern as createNote: devices/<deviceId>/contacts/<contactId>.
        return Response.created(getUriBuilderToSelf().path("{id}/contacts/{contactId}").build(id, contact.getId())).build();
    }

    @DELETE
    @Path("{deviceId}/contacts/{contactId}")
    @RequiresPermissions("contacts:delete")
    public Response deleteContact(@DeviceAccessible @PathParam("deviceId") UUID deviceId,
                                  @PathParam("contactId") UUID contactId) {
        deviceService.deleteContact(deviceId, contactId);
        return Response.ok().build();
    }

    @POST
    @Path("{deviceId}/contacts/{contactId}")
    @RequiresPermissions("contacts:update")
    public Contact updateContact(@DeviceAccessible @PathParam("deviceId") UUID deviceId,
                                 @PathParam("contactId") UUID contactId,
                                 @Valid @NotNull ContactCreateRequest dto) {
        // Reuses ContactCreateRequest as the update body, and the updated contact returned by the
        // service is sent back as JSON.
        return deviceService.updateContact(deviceId, contactId, dto);
    }

    @DELETE
    @Path("{deviceId}/antilockout")
    @RequiresPermissions("devices:update")
    public Response deleteAntiLockout(@DeviceAccessible @PathParam("deviceId") UUID deviceId) {
        // The service reports whether an anti-lockout entry existed, so deleting one that is
        // already gone yields 404 instead of 200.
        boolean wasPresent = deviceLatestService.deleteAntiLockout(deviceId);
        if (wasPresent) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    @Path("{id}/serviceControl")
    @RequiresPermissions("devices:update")
    public Response serviceControl(@DeviceAccessible @PathParam("id") UUID deviceId,
                                   @NotNull ServiceControlRequest request) {
        // The device id from the path overrides any id sent in the body
        request.setDeviceId(deviceId);
        // Whatever ServiceControlResponse the service returns is sent with 200, so the outcome of
        // the service action has to be read from that body.
        ServiceControlResponse response = serviceControlService.handleServiceRequest(deviceId, request);
        return Response.ok(response).build();
    }

    /**
     * The literal segment "tags" outranks the "{id}" template in JAX-RS matching, so GET
     * devices/tags lands here rather than in get(UUID).
     */
    @GET
    @Path("tags")
    @RequiresPermissions("devices:read")
    public List<DeviceTag> getAllDeviceTags() {
        return deviceTagService.getAllTags();
    }

    @POST
    @Path("tags/{tag}")
    @RequiresPermissions("devices:update")
    public Response addTagToDevices(@PathParam("tag") Tag tag, @DevicesAccessible Set<UUID> deviceIds) {
        // The tag comes from the path and the target devices from the body, checked by
        // @DevicesAccessible; the service's count is returned as {"updated": n}.
        long count = deviceTagService.addTagToDevices(tag, deviceIds);
        return Response.ok(ImmutableMap.of("updated", count)).build();
    }

    @PATCH
    @Path("tags/{tag}")
    @RequiresPermissions("devices:update")
    public Response deleteTagFromDevices(@PathParam("tag") Tag tag, @DevicesAccessible Set<UUID> deviceIds) {
        // PATCH removes the tag only from the listed devices, while DELETE on the same path below
        // takes no body and removes it from all devices.
        long count = deviceTagService.removeTagFromDevices(tag, deviceIds);
        return Response.ok(ImmutableMap.of("updated", count)).build();
    }

    @DELETE
    @Path("tags/{tag}")
    @RequiresPermissions("devices:update")
    public Response deleteTagFromDevices(@PathParam("tag") Tag tag) {
        // No device ids are involved, so no accessibility constraint applies; the count from
        // removeTagFromAllDevices is reported in the same {"updated": n} shape.
        long count = deviceTagService.removeTagFromAllDevices(tag);
        return Response.ok(ImmutableMap.of("updated", count)).build();
    }

    @POST
    @Path("{id}/connectionAddresses")
    @RequiresPermissions("devices:update")
    public Response updateConnectionAddresses(@DeviceAccessible @PathParam("id") UUID deviceId,
                                              @NotNull @Size(min = 1, max = 10) @Valid LinkedHashSet<ConnectionAddress> connectionAddresses) {
        // Binding to a LinkedHashSet drops equal entries while keeping the client's order, and the
        // 1 to 10 size limit is checked on that set; a body [A, B, A] becomes {A, B} of size 2,
        // which passes, and is copied into a List in that order for the service, whose result list
        // is returned.
        List<ConnectionAddress> newAddresses = deviceService.updateConnectionAddresses(deviceId, new ArrayList<>(connectionAddresses));
        return Response.ok(newAddresses).build();
    }

    @POST
    @Path("{id}/connectionAddressToUse")
    @RequiresPermissions("devices:update")
    public Response switchToConnectionAddress(@DeviceAccessible @PathParam("id") UUID deviceId,
                                              @Valid ConnectionAddress addressToSwitch) {
        // The device entity is loaded first because forceJumpToAddress takes the device rather
        // than its id; the reply is 200 with no body.
        Device device = deviceService.getById(deviceId);

        connectionAddressService.forceJumpToAddress(device, addressToSwitch);

        return Response.ok().build();
    }

    @GET
    @Path("{id}/performanceStats")
    @RequiresPermissions({"devices:read", "performance_check:read"})
    public Response getPerformanceStats(@DeviceAccessible @PathParam("id") UUID deviceId) {
        // The statistics object from the service is wrapped in a 200 response and serialized as
        // JSON.
        return Response.ok(performanceStatsService.getStatistics(deviceId)).build();
    }

    @POST
    @Path("reboot")
    @RequiresPermissions("devices:update")
    public DeviceRebootCreateResponse rebootDevices(@Valid @NotNull DeviceRebootCreateRequest dto) {
        // The validated request goes straight to the service, and its create response is returned
        // directly as JSON.
        return deviceService.requestRebootOfDevices(dto);
    }

    @GET
    @Path("reboot/{rebootId}")
    @RequiresPermissions("devices:read")
    public Response getDeviceReboot(@PathParam("rebootId") UUID rebootId) {
        // A missing reboot record yields 204 No Content rather than 404, so callers reading by
        // rebootId must treat 204 as no record.
        DeviceReboot deviceReboot = deviceService.getDeviceReboot(rebootId);

        return (deviceReboot != null) ?
                Response.ok(deviceReboot).build() :
                Response.status(Response.Status.NO_CONTENT).build();
    }
    
    @GET
    @Path("{id}/rules/latestCached")
    @RequiresPermissions({"devices:read", "rules:read"})
    public RulesDto getLatestCachedRules(@DeviceAccessible @PathParam("id") UUID id) {    	
        return ruleService.getRules(id);
    }
    
    @POST
    @Path("{id}/rules")
    @RequiresPermissions({"devices:read", "rules:create", "configs:create"})
    public Response requestRulesFetch(@DeviceAccessible @PathParam("id") UUID id) {
       	// A config check is requested together with the rules fetch
        boolean configRequestAccepted = configService.requestConfigCheckForDevice(id);        	
        // Both requests are issued unconditionally before either result is tested, so if the
        // config check is accepted and the rules fetch is not, the reply is 406 even though the
        // config check was already accepted.
        boolean rulesRequestAccepted = ruleService.requestRulesFetch(id);

        if (configRequestAccepted && rulesRequestAccepted) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }           
    
    @POST
    @Path("{id}/rules/restrict")
    @RequiresPermissions("rules:restrict")   
    public Response restrictRules(@DeviceAccessible @PathParam("id") UUID id, Set<String> ruleIds) {    	
    	// The rule ids are passed straight to restrictRules, and the reply is 200 with no body
    	// once it returns.
    	ruleService.restrictRules(id, ruleIds);
    	return Response.ok().build();
    }
    
    @GET
    @Path("{id}/rules/states")
    @RequiresPermissions({"devices:read", "rules:read"})
    public RulesStatesDto getRulesStates(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return ruleService.getRulesStates(deviceId);
    }
    
    @POST
    @Path("{id}/rules/update")
    @RequiresPermissions({"configs:create", "rules:write", "rules:read_restricted"})
    public Response requestRulesUpdate(@DeviceAccessible @PathParam("id") UUID deviceId, RuleChangeList changes) {
    	try
    	{
    		// requestRulesUpdate either returns the id of the new update or throws
    		// RuleChangeException for a rejected change.
    		UUID updateId = ruleService.requestRulesUpdate(deviceId, changes);
    		// 201 Created with a Location built from the update id under "rules/update", for polling
    		// through getRulesUpdate.
    		return createCreatedResponse(updateId, "rules/update");
    	} catch (RuleChangeException e)
    	{
    		// The failure body maps the failed change's index, as a string, to its cause message;
    		// a failing change at index 2 yields {"2": message} with status 400.
    		AliasOrRuleUpdateFailure response = new AliasOrRuleUpdateFailure(ImmutableMap.<String, String>builder()
                    .put(String.valueOf(e.failedChange().index()), e.getCauseMessage())
                    .build());
            return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
    	}
    }
    
    @GET
    @Path("rules/update/{updateId}")
    @RequiresPermissions({"devices:read", "rules:read"})
    public Response getRulesUpdate(@PathParam("updateId") UUID updateId) {
        // Same lookup-or-204 pattern as getDeviceReboot, keyed by the id returned from
        // requestRulesUpdate.
        RulesUpdate rulesUpdate = ruleService.getRulesUpdate(updateId);

        return (rulesUpdate != null) ?
                Response.ok(rulesUpdate).build() :
                Response.status(Response.Status.NO_CONTENT).build();
    }
    
    @GET
    @Path("{id}/carpStatus")
    @RequiresPermissions({"devices:read", "configs:read"})
    public CarpStatusDTO getCarpStatus(@DeviceAccessible @PathParam("id") UUID deviceId) {
    	return deviceService.getCarpStatus(deviceId);
    }
    
    @POST
    @Path("{id}/carpSync")
    @RequiresPermissions("devices:update")
    public Response syncCarp(@DeviceAccessible @PathParam("id") UUID id) {
        // Same accept-or-406 mapping, for a CARP sync request.
        boolean requestAccepted = deviceService.runCarpSync(id);

        if (requestAccepted) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    }
    
    @GET
    @Path("{id}/carpBackupServices")
    @RequiresPermissions("devices:read")
    public CarpBackupServicesDTO getCarpBackupServices(@DeviceAccessible @PathParam("id") UUID deviceId) {
        return deviceService.getCarpBackupServices(deviceId);
    }
       
}
