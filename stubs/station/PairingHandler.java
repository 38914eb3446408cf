/*
 * Part of the PC station stand-in: ServerInfo, the pairing calls, GetRequestStatus (shared by all
 * requests), CommitRequest (of a pairing or a sync session), AbortRequest and InitiateSyncRequest
 * (type 10 asks whether the station knows the phone).
 */
package station;

import java.util.HashMap;
import java.util.Map;

public class PairingHandler {

	private final Station station;
	private final Map<Long, String> pairRequests = new HashMap<Long, String>();

	public PairingHandler(Station station) {
		this.station = station;
	}

	public Map<String, Object> ServerInfo() {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("rid", 0L);
		m.put("protoVersion", Long.valueOf(station.option("proto", "37")));
		m.put("uid", station.uid);
		m.put("machinename", station.name);
		return m;
	}

	/** Accepted or refused at once, as the station's command line says. */
	public synchronized Long PairRequest(Map<String, Object> phone) {
		long rid = station.newRequestId();
		pairRequests.put(rid, (String) phone.get("uid"));
		station.setRequestStatus(rid, station.acceptPairing ? 1 : -1);
		System.out.println("pair request " + rid + " from " + phone.get("brand") + " " + phone.get("model")
				+ (station.acceptPairing ? ": accepted" : ": refused"));
		return rid;
	}

	public Integer GetRequestStatus(Number rid) {
		return station.requestStatus(rid.longValue());
	}

	public synchronized Map<String, Object> CommitRequest(Number rid) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		String phoneUid = pairRequests.remove(rid.longValue());
		if (phoneUid != null && station.requestStatus(rid.longValue()) == 1) {
			station.addPairedPhone(phoneUid);
			m.put("rid", 0L);
			m.put("text", "");
		} else if (station.session(rid.longValue()) != null) {
			// a sync session ends with its commit
			m.put("rid", 0L);
			m.put("text", "");
		} else {
			m.put("rid", -1L);
			m.put("text", "no accepted request " + rid);
		}
		return m;
	}

	public synchronized Integer AbortRequest(Number rid, Boolean serverFail, String text) {
		pairRequests.remove(rid.longValue());
		station.setRequestStatus(rid.longValue(), -2);
		return 0;
	}

	public Map<String, Object> InitiateSyncRequest(Map<String, Object> req) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		String phoneUid = (String) req.get("uid");
		if (!station.isPaired(phoneUid)) {
			m.put("rid", -1L);
			m.put("text", "this device is not paired with " + station.name);
		} else if (((Number) req.get("type")).intValue() == 10) {
			m.put("rid", 0L);
			m.put("text", "");
		} else {
			Station.Session s = station.openSession(phoneUid, ((Number) req.get("type")).intValue(),
					req.get("conflwin") == null ? 0 : ((Number) req.get("conflwin")).intValue());
			m.put("rid", s.id);
			m.put("text", "");
		}
		return m;
	}
}
