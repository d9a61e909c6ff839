#!/usr/bin/env python3
"""Stand-in for the farm web service that the app reaches through Volley (an Azure-style mobile
service in front of the farm records and a map database), which can't be had here.

It serves on 127.0.0.1 the POSTs that the screens send to tables/... and api/..., answered by
requestType and computed from the records in farmdata.json beside it. Changes stay in memory,
so an insert, update or delete shows in the next list. Reports are written as files to a
temporary folder and, like shared notes, served at the addresses it returns; the mail it would
send with a report is written to its log (stderr).

    python3 stubs/farm_service.py 8080
"""
import datetime
import html
import json
import os
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, HTTPServer

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "farmdata.json")


def farm_key(number):
    """The farm part of a farm number: "1234o5" gives "1234"."""
    number = number or ""
    cut = number.find("o")
    return number[:cut] if cut > 1 else number


def parse_mdy(text):
    month, day, year = (int(part) for part in text.split("/"))
    return datetime.date(year, month, day)


def point_in_ring(lng, lat, ring):
    inside = False
    for (x1, y1), (x2, y2) in zip(ring, ring[1:] + ring[:1]):
        if (y1 > lat) != (y2 > lat) and lng < x1 + (lat - y1) * (x2 - x1) / (y2 - y1):
            inside = not inside
    return inside


def extent(field):
    lngs = [p[0] for p in field["ring"]]
    lats = [p[1] for p in field["ring"]]
    return "BOX(%s %s,%s %s)" % (min(lngs), min(lats), max(lngs), max(lats))


def tags(rows, *keys):
    return "".join("<%s>%s</%s>" % (k, row[k], k) for row in rows for k in keys)


class FarmRecords:
    def __init__(self, data):
        self.d = data
        self.reports = {}
        self.report_dir = None
        self.shared = {}

    # ---- look-ups -------------------------------------------------------------------------
    def next_id(self, table, key):
        return str(max([int(r[key]) for r in self.d[table]] + [0]) + 1)

    def fields(self, farm):
        return [f for f in self.d["fields"] if f["farmNumber"] == farm_key(farm)]

    def field(self, fn):
        return next((f for f in self.d["fields"] if f["fn"] == fn), None)

    def field_at(self, farm, lat, lng):
        return next((f for f in self.fields(farm)
                     if point_in_ring(float(lng), float(lat), f["ring"])), None)

    def crop(self, cropid):
        return next((c for c in self.d["crops"] if c["cropid"] == cropid), {"cropdescription": None})

    def variety(self, varietyid):
        return next((v for v in self.d["varieties"] if v["varietyid"] == varietyid),
                    {"variety": None, "traits": None})

    def farm_rows(self, table, farm):
        fns = [f["fn"] for f in self.fields(farm)]
        return [r for r in self.d[table] if r["fn"] in fns]

    def by_key(self, table, farm, key="farmNumber"):
        return [r for r in self.d[table] if r[key] == farm_key(farm)]

    def find(self, table, key, value):
        return next(r for r in self.d[table] if r[key] == value)

    # ---- tables/recListPlaceHolder ---------------------------------------------------------
    def planting_row(self, p):
        field, variety = self.field(p["fn"]), self.variety(p["varietyid"])
        return dict(p, fieldname=field["fieldname"], acres=field["acres"],
                    cropdescription=self.crop(p["cropid"])["cropdescription"],
                    variety=variety["variety"], traits=variety["traits"])

    def rec_list(self, q):
        kind, farm = q.get("requestType"), q.get("farmNumber")
        if kind == "farmPlantingList":
            keys = ("fn", "fieldname", "cropdescription", "plantingdate", "variety", "traits", "acresplanted")
            return [{k: r[k] for k in keys} for r in map(self.planting_row, self.farm_rows("plantings", farm))]
        if kind == "plantingList":
            rows = [self.planting_row(p) for p in self.d["plantings"] if p["fn"] == q.get("fn")]
            return rows or [{"fieldname": self.field(q.get("fn"))["fieldname"], "plantingid": None}]
        if kind == "getCropsAndVarieties":
            live = [v for v in self.by_key("varieties", farm, "farmnumber") if not v["retired"]]
            return [{"varietyCount": len(live), "crops": tags(self.d["crops"], "cropid", "cropdescription"),
                     "varieties": tags(live, "variety", "varietyid")}]
        if kind == "getCrops":
            return self.d["crops"]
        if kind == "varietyList":
            return [dict(v, retiredText="Retired" if v["retired"] else "",
                         cropDescription=self.crop(v["cropid"])["cropdescription"])
                    for v in self.by_key("varieties", farm, "farmnumber")]
        if kind == "spreaderList":
            return [dict(s, unit="Gallons" if s["spreadertype"] == "Liquid" else "Tons")
                    for s in self.by_key("spreaders", farm)]
        if kind == "manureList":
            rows = []
            for f in self.fields(farm):
                recs = [r for r in self.d["manureRecs"] if r["fn"] == f["fn"]]
                rows.append({"fieldName": f["fieldname"], "acres": f["acres"], "fn": f["fn"],
                             "manureGallons": sum(r["recGallons"] for r in recs) if recs else None,
                             "manureTons": sum(r["recTons"] for r in recs) if recs else None,
                             "season": recs[0]["Season"] if recs else ""})
            return rows
        if kind == "getManureApp":
            return [a for a in self.d["manureApps"] if a["fn"] == q.get("fn")]
        if kind == "getIncorporationSpreadersStorages":
            spreaders, storages = self.by_key("spreaders", farm), self.by_key("storages", farm)
            return [{"spreaderChecker": len(spreaders), "storageChecker": len(storages),
                     "incorporationPindex": tags(self.d["incorporations"], "incorporationType", "id"),
                     "manureStorages": tags(storages, "storageid", "description"),
                     "manureSpreaders": tags(spreaders, "spreaderid", "spreaderdescription",
                                             "spreadertype", "spreadercapacity")}]
        if kind == "emailAddress":
            return [{"emailaddress": e} for e in self.d["farms"][farm_key(farm)]["emails"]]
        return None

    # ---- tables/manurePlaceHolder ----------------------------------------------------------
    def manure_recs(self, q):
        field, rows = self.field(q.get("fn")), []
        for rec in (r for r in self.d["manureRecs"] if r["fn"] == q.get("fn")):
            apps = [a for a in self.d["manureApps"]
                    if a["fn"] == rec["fn"] and a["mnrAppCropYear"] == rec["mnrrecscropyear"]]
            applied = lambda unit: sum(float(a["manureapplied"]) for a in apps if a["gallonstons"] == unit)
            rows.append(dict({k: v for k, v in rec.items() if k != "fn"}, fieldname=field["fieldname"],
                             acres=field["acres"], appliedGallons=applied("Gallons"), appliedTons=applied("Tons")))
        return rows

    # ---- transactions ----------------------------------------------------------------------
    MANURE_APP = {"manureSourceId": "manuresourceid", "gallonsTons": "gallonstons",
                  "manureApplicationDate": "manureapplicationdate", "incorporation": "incorporation",
                  "spreaderId": "spreaderid", "numberOfLoads": "numberofloads",
                  "weatherConditons": "weatherconditons", "comments": "comments",
                  "manureApplied": "manureapplied", "weatherBefore": "weatherbefore",
                  "weatherAfter": "weatherafter"}
    PLANTING = {"cropId": "cropid", "plantingDate": "plantingdate", "population": "population",
                "cropComments": "cropcomments", "varietyId": "varietyid", "equipmentUsed": "equipmentused",
                "acresPlanted": "acresplanted"}
    VARIETY = {"cropId": "cropid", "company": "company", "variety": "variety", "traits": "traits",
               "dayLength": "daylength"}
    SPREADER = {"spreaderDescription": "spreaderdescription", "spreaderType": "spreadertype",
                "spreaderCapacity": "spreadercapacity"}

    def write(self, table, id_key, fields, q, kind, key=None, extra=None):
        """kind is Insert, Update or Delete; fields maps request keys to record keys."""
        if kind == "Delete":
            self.d[table].remove(self.find(table, id_key, q[key]))
            return [{id_key: q[key]}]
        row = self.find(table, id_key, q[key]) if kind == "Update" else {id_key: self.next_id(table, id_key)}
        row.update({col: (q.get(k) or None) for k, col in fields.items()})
        row.update(extra or {})
        if kind == "Insert":
            self.d[table].append(row)
        return [{id_key: row[id_key]}]

    def manure_transaction(self, q):
        kind = q.get("requestType", "")
        if kind.startswith("spreaders"):
            return self.write("spreaders", "spreaderid", self.SPREADER, q, kind[9:], "spreaderId",
                              {"farmNumber": farm_key(q["farmNumber"])} if kind == "spreadersInsert" else None)
        if kind.startswith("manureApp"):
            extra = {"fn": q.get("fn")} if kind == "manureAppInsert" else {}
            if q.get("manureApplicationDate"):
                extra["mnrAppCropYear"] = str(parse_mdy(q["manureApplicationDate"]).year)
            return self.write("manureApps", "manureapplicationid", self.MANURE_APP, q, kind[9:],
                              "manureApplicationId", extra)
        return None

    def planting_transaction(self, q):
        kind = q.get("requestType", "")
        if kind.startswith("planting"):
            return self.write("plantings", "plantingid", self.PLANTING, q, kind[8:], "plantingId",
                              {"fn": q.get("fn")} if kind == "plantingInsert" else None)
        if kind.startswith("variety"):
            extra = {"farmnumber": farm_key(q.get("farmNumber")), "retired": q.get("retired") == "true"}
            return self.write("varieties", "varietyid", self.VARIETY, q, kind[7:], "varietyId",
                              extra if kind != "varietyDelete" else None)
        return None

    # ---- tables/genericExternalCartoPlaceHolder --------------------------------------------
    def carto(self, q):
        kind, farm = q.get("requestType"), q.get("farmNumber") or q.get("farmnumber")
        if kind in ("extentsFromFn", "fieldSearch"):
            if kind == "extentsFromFn":
                found = [self.field(q.get("fn"))]
            else:
                found = [f for f in self.fields(farm) if q.get("fieldName", "").lower() in f["fieldname"].lower()]
            return {"total_rows": len(found), "rows": [{"extent": extent(f), "fieldname": f["fieldname"]} for f in found]}
        field = self.field_at(farm, q.get("lat"), q.get("lng"))
        if kind == "fieldInfo":
            return self.field_info(farm, field)
        if field is None:
            return []
        base = {"fieldname": field["fieldname"], "acres": field["acres"]}
        if kind == "cropHistory":
            rows = [r for r in self.d["cropHistory"] if r["fn"] == field["fn"]]
            return [{"cropyear": r["cropyear"], "cropdescription": r["cropdescription"]}
                    for r in sorted(rows, key=lambda r: r["cropyear"], reverse=True)]
        if kind == "limeRecs":
            return [dict(base, cropyear=r["cropyear"], limerate=r["limerate"], limetype=r["limetype"])
                    for r in self.d["limeRecs"] if r["fn"] == field["fn"]]
        if kind == "chemRecs":
            return [dict(base, chemrecid=r["chemrecid"], description=r["description"], cropyear=r["cropyear"],
                         chemrecdate=r["chemrecdate"] + "T00:00:00", programnotes=r["programnotes"], **app)
                    for r in self.d["chemRecs"] if r["fn"] == field["fn"] for app in r["applications"]]
        return None

    def field_info(self, farm, field):
        weather = sorted(self.d["weather"], key=lambda w: w["date"])
        last = weather[-1]
        season = [w for w in weather if w["date"][:4] == last["date"][:4]]
        records = []
        if field is not None:
            plantings = sorted((p for p in self.d["plantings"] if p["fn"] == field["fn"]),
                               key=lambda p: parse_mdy(p["plantingdate"]))
            crop = self.crop(plantings[-1]["cropid"])["cropdescription"] if plantings else None
            for soil in field["soil"]:
                records.append(dict(soil, fieldname=field["fieldname"], acres=field["acres"], cropdescription=crop,
                                    farmname=self.d["farms"][farm_key(farm)]["farmname"]))
        return {"single": {"data": [[last["date"], last["precip"], last["gdd"]]]},
                "range": {"smry": [round(sum(w["precip"] for w in season), 2), round(sum(w["gdd"] for w in season), 1)]},
                "fieldInfo": records}

    # ---- notes -----------------------------------------------------------------------------
    def note_row(self, n):
        return {"notetext": n["notetext"], "updated_at": n["updated_at"], "priority": n["priority"],
                "st_astext": "POINT(%s %s)" % (n["lng"], n["lat"])}

    def notes(self, q):
        kind, mine = q.get("requestType"), self.by_key("notes", q.get("farmNumber"))
        if kind in ("checker", "delete"):
            if kind == "delete":
                gone = [n for n in mine if str(n["cartodb_id"]) == q.get("growerNoteCartoId")]
                for n in gone:
                    self.d["notes"].remove(n)
                return {"total_rows": len(gone), "rows": []}
            # The search radius doubles for each zoom level below 18.
            radius = 0.0001 * 2 ** (18 - float(q.get("zoom")))
            near = [n for n in mine if abs(n["lat"] - float(q["lat"])) <= radius
                    and abs(n["lng"] - float(q["lng"])) <= radius]
            return {"total_rows": len(near), "rows": [{"cartodb_id": n["cartodb_id"], "description": n["notetext"]} for n in near]}
        newest = sorted(mine, key=lambda n: n["updated_at"], reverse=True)
        if kind == "appListNext":
            newest = [n for n in newest if n["updated_at"][:10] < q.get("minDate")]
        rows = [self.note_row(n) for n in newest[:50]]
        return {"total_rows": len(rows), "rows": rows}

    def make_note(self, q, base):
        note = {"cartodb_id": int(self.next_id("notes", "cartodb_id")), "farmNumber": farm_key(q.get("farmNumber")),
                "notetext": q.get("notesText"), "priority": q.get("priority"),
                "lat": float(q.get("lat")), "lng": float(q.get("lng")),
                "updated_at": datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")}
        self.d["notes"].append(note)
        if q.get("getShareLink") == "true":
            url = "%s/notes/%d" % (base, note["cartodb_id"])
            self.shared[url] = note
            return {"data": [{"noteShareUrl": url}]}
        return {"data": [{"cartodb_id": note["cartodb_id"]}]}

    # ---- reports ---------------------------------------------------------------------------
    def report(self, q, base):
        start, end = parse_mdy(q["startdate"]), parse_mdy(q["enddate"])
        kind = q.get("tableRequest")
        if kind == "plantingReport":
            head = ["Field", "Crop", "Variety", "Planting Date", "Acres Planted", "Population"]
            rows = [[p["fieldname"], p["cropdescription"], p["variety"], p["plantingdate"], p["acresplanted"],
                     p["population"]] for p in map(self.planting_row, self.farm_rows("plantings", q.get("farmNumber")))
                    if start <= parse_mdy(p["plantingdate"]) <= end]
        else:
            head = ["Field", "Date", "Applied", "Units"]
            if kind == "longManureReport":
                head += ["Loads", "Spreader", "Weather Before", "Weather During", "Weather After", "Comments"]
            rows = []
            for a in self.farm_rows("manureApps", q.get("farmNumber")):
                if start <= parse_mdy(a["manureapplicationdate"]) <= end:
                    row = [self.field(a["fn"])["fieldname"], a["manureapplicationdate"], a["manureapplied"], a["gallonstons"]]
                    if kind == "longManureReport":
                        row += [a["numberofloads"], a["spreaderid"], a["weatherbefore"], a["weatherconditons"],
                                a["weatherafter"], a["comments"]]
                    rows.append(row)
        cells = lambda tag, row: "".join("<%s>%s</%s>" % (tag, html.escape(str(c)), tag) for c in row)
        url = "%s/reports/%d" % (base, len(self.reports) + 1)
        self.report_dir = self.report_dir or tempfile.mkdtemp(prefix="farm-reports-")
        self.reports[url] = os.path.join(self.report_dir, "report-%d.html" % (len(self.reports) + 1))
        with open(self.reports[url], "w") as f:
            f.write("<html><body><h1>%s %s to %s</h1><table><tr>%s</tr>%s</table></body></html>" % (
                kind, q["startdate"], q["enddate"], cells("th", head), "".join("<tr>%s</tr>" % cells("td", r) for r in rows)))
        sys.stderr.write("MAIL to %s: report %s at %s\n" % (q.get("emailAddress"), kind, url))
        return [{"reporturl": url}]


class Handler(BaseHTTPRequestHandler):
    records = None

    def base(self):
        return "http://%s:%d" % self.server.server_address

    def send(self, status, body, kind="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        page = None
        if self.base() + self.path in self.records.reports:
            with open(self.records.reports[self.base() + self.path]) as f:
                page = f.read()
        note = self.records.shared.get(self.base() + self.path)
        if note is not None:
            page = "<html><body><p>%s</p><p>%s, %s</p></body></html>" % (html.escape(note["notetext"] or ""), note["lat"], note["lng"])
        self.send(200 if page else 404, page or "not found", "text/html")

    def do_POST(self):
        if not self.headers.get("X-ZUMO-APPLICATION"):
            return self.send(401, {"error": "missing application key"})
        length = int(self.headers.get("Content-Length") or 0)
        q = json.loads(self.rfile.read(length) or b"{}")
        r = self.records
        routes = {"/tables/recListPlaceHolder": r.rec_list, "/tables/manurePlaceHolder": r.manure_recs,
                  "/tables/manureTransactionsPlaceHolder": r.manure_transaction,
                  "/tables/plantingTransactionsPlaceHolder": r.planting_transaction,
                  "/tables/genericExternalCartoPlaceHolder": r.carto, "/tables/cartonotesplaceholder": r.notes,
                  "/api/externalnotesmaker": lambda q: r.make_note(q, self.base()),
                  "/tables/reportEmailSender": lambda q: r.report(q, self.base())}
        try:
            reply = routes[self.path](q) if self.path in routes else None
        except (KeyError, StopIteration, ValueError, TypeError) as e:
            return self.send(400, {"error": "bad request: %r" % e})
        if reply is None:
            return self.send(404, {"error": "unknown request"})
        self.send(200, reply)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    with open(DATA_FILE) as f:
        Handler.records = FarmRecords(json.load(f))
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("farm service ready at http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
