/*
 * Contract for reading and changing devices and their dependent records (notes, contacts, configs,
 * reboots, CARP state). DeviceServiceImpl below implements it against the datastore, and runs
 * deletion, reboots and CARP sync as queued per-device tasks.
 */
package com.selleza.services;

import com.selleza.services.dto.CarpBackupServicesDTO;
import com.selleza.services.dto.CarpStatusDTO;
import com.selleza.services.dto.ContactCreateRequest;
import com.selleza.services.dto.DeviceCreateDto;
import com.selleza.services.dto.DeviceRebootCreateRequest;
import com.selleza.services.dto.DeviceRebootCreateResponse;
import com.selleza.services.dto.DeviceUpdateDto;
import com.selleza.services.dto.NoteCreateRequest;
import com.selleza.storage.entities.Address;
import com.selleza.storage.entities.ConfigHistory;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Contact;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceReboot;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Intervals;
import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.Note;
import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.Tag;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The devices and their records.
 */
public interface DeviceService {
    List<Device> getAll();

    List<Device> getByIds(List<UUID> ids);

    /**
     * Throws NotFoundException for an unknown id rather than returning null.
     */
    Device getById(UUID id);

    Device create(DeviceCreateDto dto);

    Device fullUpdate(DeviceUpdateDto dto);

    /**
     * Answers false when a deletion task for the device is already queued or running; the deletion
     * itself happens later on a worker thread.
     */
    boolean requestDeletionOfDevice(UUID id, boolean ignoreAntilockout);

    Device updateSshConfig(UUID id, SshConfig sshConfig);

    Device updateLocation(UUID id, Address location);

    Device updateIntervals(UUID id, Intervals intervals);

    Device updateDisabled(UUID id, Disabled disabled);

    Device updateConfigHistory(UUID id, ConfigHistory configHistory);

    /**
     * Prunes every device's configs down to the count in its config history.
     */
    void deleteOldConfigs();

    Device updateDeviceGroup(UUID id, UUID deviceGroupId);

    Device updateTags(UUID id, Set<Tag> tags);

    List<Note> getNotesForDevice(UUID id);

    Note createNote(UUID id, NoteCreateRequest dto);

    void deleteNote(UUID deviceId, UUID noteId);

    Latest getLatestForDevice(UUID id);

    List<Contact> getContactsDevice(UUID id);

    Contact createContact(UUID id, ContactCreateRequest dto);

    Contact updateContact(UUID deviceId, UUID contactId, ContactCreateRequest dto);

    void deleteContact(UUID deviceId, UUID contactId);

    List<ConnectionAddress> updateConnectionAddresses(UUID id, List<ConnectionAddress> addresses);

    /**
     * Answers at once with a reboot id; each device's progress is read afterwards through
     * getDeviceReboot.
     */
    DeviceRebootCreateResponse requestRebootOfDevices(DeviceRebootCreateRequest dto);

    DeviceReboot getDeviceReboot(UUID rebootId);

    CarpStatusDTO getCarpStatus(UUID id);

    /**
     * Answers whether the sync task was queued, not whether the sync succeeded.
     */
    boolean runCarpSync(UUID id);

    CarpBackupServicesDTO getCarpBackupServices(UUID id);
}
