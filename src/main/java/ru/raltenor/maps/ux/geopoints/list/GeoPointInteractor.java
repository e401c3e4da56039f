/*
 * Starts remote loads of geo points: each method builds a request and a handler carrying the query
 * and passes them, with the callback, to the inherited execute. The loadAll request takes no date,
 * while the other two build theirs from updateTime.
 */
package ru.raltenor.maps.ux.geopoints.list;

import ru.raltenor.base.mvp.ViewHost;
import ru.raltenor.maps.services.handlers.GeoPointSyncHandler;
import ru.raltenor.maps.services.handlers.geopoints.AtmObjectsCursorHandler;
import ru.raltenor.maps.services.info.request.BankObjectsDateRequest;
import ru.raltenor.maps.services.info.request.BankObjectsRequest;
import ru.raltenor.maps.common.LegalRemoteTask;

public class GeoPointInteractor extends LegalRemoteTask {

	public GeoPointInteractor(ViewHost viewHost) {
		super(viewHost);
	}

	public void loadAll(GeoPointLoadCallback callback, GeoPointQuery query) {
		BankObjectsRequest request = new BankObjectsRequest();
		AtmObjectsCursorHandler handler = new AtmObjectsCursorHandler(false, query);
		execute(request, handler, callback);
	}

	/**
	 * Same handler with its flag true, fed by a request built from updateTime.
	 */
	public void loadFiltered(GeoPointLoadCallback callback, String updateTime, GeoPointQuery query) {
		BankObjectsDateRequest request = new BankObjectsDateRequest(updateTime);
		AtmObjectsCursorHandler handler = new AtmObjectsCursorHandler(true, query);
		execute(request, handler, callback);
	}

	/**
	 * Sends the same date request as loadFiltered but processes the response with
	 * GeoPointSyncHandler instead of the cursor handler.
	 */
	public void loadByQuery(GeoPointLoadCallback callback, String updateTime, GeoPointQuery query) {
		BankObjectsDateRequest request = new BankObjectsDateRequest(updateTime);
		GeoPointSyncHandler handler = new GeoPointSyncHandler(query);
		execute(request, handler, callback);
	}
}
