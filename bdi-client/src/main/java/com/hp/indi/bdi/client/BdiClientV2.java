package com.hp.indi.bdi.client;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The {@code BdiClientV2} interface defines methods for communicating with
 * Big Data Infrastructure (BDI) environments.
 * <p>
 * Calls to the server are based on the following parameters:
 * <ul>
 * <li>
 * Data Type - used to separate data logically into different structures
 * </li>
 * <li>
 * Product - name of the owner product
 * </li>
 * <li>
 * Tenant ID - the id of the owner organization
 * </li>
 * <li>
 * Workspace - additional logical separation of data for each product
 * </li>
 * <li>
 * Data ID - a specific ID of the data entry
 * </li>
 * <li>
 * Access Token - sent to the server as a Bearer token
 * </li>
 * </ul>
 *
 * @see BdiClientFactory
 * @see BdiClient
 */
public interface BdiClientV2 extends Closeable {

    /**
     * Retrieve a single data entity from BDI server.
     *
     * @param dataType  Data Type
     * @param product   The Product name
     * @param tenantId  Tenant ID
     * @param workspace Workspace
     * @param dataId    ID of the data entity to retrieve
     * @param accessToken Access token sent as a Bearer token
     * @return Data entity retrieved from BDI entity
     * @see BdiClientV2
     */
    String getResult(String dataType, String product, long tenantId, String workspace, String dataId, String accessToken);

    /**
     * Query BDI server for several data entities.
     *
     * @param dataType   Data Type
     * @param product    The Product name
     * @param tenantId   Tenant ID
     * @param workspace  Workspace
     * @param dataIdList IDs of data entry to retrieve
     * @param accessToken Access token sent as a Bearer token
     * @return The retrieved data entities
     * @see BdiClientV2
     */
    String getBulkResult(String dataType, String product, long tenantId, String workspace, List<String> dataIdList, String accessToken);

    /**
     * Retrieve data history entries (limited by the page size) from BDI server.
     *
     * @param dataType     Data Type
     * @param product      The Product name
     * @param tenantId     Tenant ID
     * @param workspace    Workspace
     * @param dataId       ID of the data entry to retrieve
     * @param from         Starting point
     * @param size         Page size
     * @param searchString Search string
     * @param accessToken  Access token sent as a Bearer token
     * @return Collection of data history entries
     * @see BdiClientV2
     */
    String getData(String dataType, String product, long tenantId, String workspace, String dataId,
                   long from, long size, String searchString, String accessToken);

    /**
     * Store a data entity on BDI server.
     *
     * @param dataType  Data Type
     * @param product   The Product name
     * @param tenantId  Tenant ID
     * @param workspace Workspace
     * @param dataId    ID of the data entity to store
     * @param body      Result body to store
     * @param accessToken Access token sent as a Bearer token
     */
    void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject body, String accessToken);


    /**
     * Store a data entity on BDI server.
     * This method allows writing additional HTTP params to BDI REST endpoint.
     *
     * @param dataType              Data Type
     * @param product               The Product name
     * @param tenantId              Tenant ID
     * @param workspace             Workspace
     * @param dataId                ID of the data entity to store
     * @param body                  Result body to store
     * @param accessToken           Access token sent as a Bearer token
     * @param additionalQueryParams Additional params to write to BDI server
     */

    void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject body, String accessToken, Map<String, String> additionalQueryParams);

    /**
     * Store a data entity on BDI server.
     * File is uploaded as a file attached to a POST request.
     *
     * @param dataType  Data Type
     * @param product   The Product name
     * @param tenantId  Tenant ID
     * @param workspace Workspace
     * @param dataId    ID of the data entity to store
     * @param file      File which needs to be uploaded
     * @param accessToken Access token sent as a Bearer token
     */
    void post(String dataType, String product, long tenantId, String workspace, String dataId, File file, String accessToken);

    /**
     * Store a data entity on BDI server.
     * File is uploaded as a file attached to a POST request.
     * This method allows writing additional HTTP params to BDI REST endpoint.
     *
     * @param dataType              Data Type
     * @param product               The Product name
     * @param tenantId              Tenant ID
     * @param workspace             Workspace
     * @param dataId                ID of the data entity to store
     * @param file                  File which needs to be uploaded
     * @param accessToken           Access token sent as a Bearer token
     * @param additionalQueryParams Additional params to write to BDI server
     */

    void post(String dataType, String product, long tenantId, String workspace, String dataId, File file, String accessToken, Map<String, String> additionalQueryParams);


}
