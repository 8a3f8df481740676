// Stand-in for the MoMe app's cloud, for running and testing the app here: the REST API (login,
// SMS codes, activities, tasks, version check), socket.io, object storage (/oss), the HTTP file
// server (/upload) and the gRPC device status service. All state is in memory and starts empty;
// every answer is built from requests received and state kept. Routes under /_stub/ play the
// cloud's own side for tests. HTTP + socket.io on MOME_STUB_PORT (3300), gRPC on
// MOME_STUB_GRPC_PORT (3301), both on 127.0.0.1 only.
'use strict';
const http = require('http');
const path = require('path');
const crypto = require('crypto');
const grpc = require('@grpc/grpc-js');
const protoLoader = require('@grpc/proto-loader');

const HOST = '127.0.0.1';
const PORT = Number(process.env.MOME_STUB_PORT || 3300);
const GRPC_PORT = Number(process.env.MOME_STUB_GRPC_PORT || 3301);
const PROTO = path.join(__dirname, '..', '..', 'src', 'main', 'proto', 'GrpcWsDevice.proto');
const CODE_TTL = 5 * 60 * 1000;      // an SMS code is good for 5 minutes
const VERIFIED_TTL = 10 * 60 * 1000; // after login/code, makepasswd is allowed for 10 minutes
const SHARE_TTL = 600;               // partner codes last 600 s
const LOG_MAX = 5000;                // cap on recorded socket events and gRPC statuses

let S;
function reset() {
  S = {
    users: new Map(),     // id -> {id, phone, passwd, wechat}
    tokens: new Map(),    // token -> user id
    codes: new Map(),     // phone -> {code, time}
    verified: new Map(),  // phone -> time a code was last accepted
    activities: new Map(),// id -> activity record
    nextActivity: 1,
    shares: new Map(),    // partner code -> {activityId, expires}
    tasks: new Map(),     // taskId -> task record
    emitted: [],          // socket events from devices
    statuses: [],         // gRPC messages from devices
    uploads: new Map(),   // file_name -> Buffer (HTTP file server)
    oss: new Map(),       // bucket -> Map(key -> {data, type})
    versions: new Map(),  // channel -> {version, info, apk}
  };
}
reset();

const now = () => new Date().toISOString();
const rnd = (n) => crypto.randomBytes(n).toString('hex');
function push(list, item) { list.push(item); if (list.length > LOG_MAX) list.shift(); }

// ---- users and tokens ----
function findUser(pred) { for (const u of S.users.values()) if (pred(u)) return u; return null; }
function newUser(fields) {
  const u = Object.assign({ id: 'u' + (S.users.size + 1), phone: null, passwd: null, wechat: null }, fields);
  S.users.set(u.id, u);
  return u;
}
function issueToken(u) { const t = rnd(20); S.tokens.set(t, u.id); return t; }
// Accepts "Bearer <token>" and a bare "<token>" (ApiService.doCreateActive sends no prefix).
function authUser(req) {
  const h = (req.headers.authorization || '').trim().replace(/^Bearer\s+/i, '');
  const id = h && S.tokens.get(h);
  return id ? S.users.get(id) : null;
}

// ---- body parsing ----
// The first JSON value in the body. PostTask writes its JSON and then a closing form boundary
// line, so the rest of the body is ignored. An empty or JSON-less body gives {}.
function firstJson(buf) {
  const s = buf.toString('utf8');
  const start = s.search(/[{[]/);
  if (start < 0) return {};
  let depth = 0, inStr = false, esc = false;
  for (let i = start; i < s.length; i++) {
    const c = s[i];
    if (inStr) { if (esc) esc = false; else if (c === '\\') esc = true; else if (c === '"') inStr = false; continue; }
    if (c === '"') inStr = true;
    else if (c === '{' || c === '[') depth++;
    else if ((c === '}' || c === ']') && --depth === 0) {
      try { return JSON.parse(s.slice(start, i + 1)); } catch (e) { return {}; }
    }
  }
  return {};
}

// multipart/form-data: [{name, filename, headers, data: Buffer}], or null if not multipart.
function multipart(buf, ctype) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(ctype || '');
  if (!/multipart\//i.test(ctype || '') || !m) return null;
  const delim = Buffer.from('--' + (m[1] || m[2]));
  const next = Buffer.from('\r\n--' + (m[1] || m[2]));
  const parts = [];
  let pos = buf.indexOf(delim);
  while (pos >= 0) {
    let start = pos + delim.length;
    if (buf.slice(start, start + 2).toString() === '--') break; // closing delimiter
    start = buf.indexOf('\r\n', start) + 2;
    const end = buf.indexOf(next, start);
    if (start < 2 || end < 0) break;
    const part = buf.slice(start, end);
    const he = part.indexOf('\r\n\r\n');
    const headers = he < 0 ? '' : part.slice(0, he).toString('utf8');
    const name = /(?:^|[;\s])name="([^"]*)"/i.exec(headers);
    const fname = /filename="([^"]*)"/i.exec(headers);
    parts.push({ name: name && name[1], filename: fname && fname[1], headers, data: he < 0 ? part : part.slice(he + 4) });
    pos = end + 2;
  }
  return parts;
}

// ---- responses ----
function send(res, status, body, type) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8', 'Content-Length': buf.length });
  res.end(buf);
}
const ok = (res, body) => send(res, 200, body);
const fail = (res, status, info) => send(res, status, { info });

// ---- activities ----
function activityView(a, u) {
  return {
    activity_id: a.id, activity_name: a.name, siteIds: a.siteIds, type: a.type, address: a.address,
    mark: a.mark, ispartner: !!u && a.owner !== u.id, create_time: a.create_time, cutconfigs: a.cutconfigs,
  };
}
const canSee = (a, u) => a.owner === u.id || a.partners.includes(u.id);
function createActivity(u, name, mark, banner) {
  const id = String(S.nextActivity++);
  const a = {
    id, name, mark: mark || '', owner: u.id, partners: [], siteIds: [], type: 'moment', address: '',
    create_time: now(), cutconfigs: [], settings: {}, cameras: [], camera_count: null, banner: null,
  };
  if (banner) {
    a.banner = `activity/${id}/${banner.filename || 'banner'}`;
    S.uploads.set(a.banner, banner.data);
  }
  S.activities.set(id, a);
  return a;
}

// ---- version check ----
function versionJson(req, ch, v) {
  const base = `http://${req.headers.host || HOST + ':' + PORT}/apk/mome/${ch}/`;
  const out = { version: v.version, url: base + apkName(v) };
  if (v.info) out.info_url = base + 'info.txt';
  return out;
}
const apkName = (v) => `mome-${v.version}.apk`;

// ---- HTTP routes ----
async function route(req, res, url, body) {
  const p = url.pathname.replace(/\/+$/, '') || '/';
  const q = url.searchParams;
  const M = req.method;
  let m;

  // -- SMS code and login --
  if (M === 'GET' && (m = /^\/sendcode\/([^/]+)$/.exec(p))) {
    const phone = decodeURIComponent(m[1]);
    if (!/^\+?\d{5,20}$/.test(phone)) return fail(res, 400, 'bad phone number');
    const code = String(crypto.randomInt(100000, 1000000));
    S.codes.set(phone, { code, time: Date.now() });
    console.log(`SMS code for ${phone}: ${code}`);
    return ok(res, { info: '已发送' });
  }
  if (M === 'POST' && p === '/login') {
    const { phone, passwd } = firstJson(body);
    const u = phone && findUser((x) => x.phone === String(phone));
    if (!u) return fail(res, 404, 'no such user');
    if (!u.passwd) return fail(res, 403, 'password not set');
    if (u.passwd !== String(passwd)) return fail(res, 401, 'wrong password');
    return ok(res, { access_token: issueToken(u) });
  }
  if (M === 'POST' && p === '/login/code') {
    const { phone, code } = firstJson(body);
    const c = phone && S.codes.get(String(phone));
    if (!c || c.code !== String(code)) return fail(res, 401, 'wrong code');
    if (Date.now() - c.time > CODE_TTL) return fail(res, 401, 'code expired');
    S.codes.delete(String(phone));
    S.verified.set(String(phone), Date.now());
    const u = findUser((x) => x.phone === String(phone)) || newUser({ phone: String(phone) });
    return ok(res, { access_token: issueToken(u) });
  }
  if (M === 'POST' && p === '/makepasswd') {
    // MakePasswdTask sends only {phone, passwd}; the app checks the SMS code with login/code just
    // before, so a phone verified in the last 10 minutes may set its password. A code in the body
    // or a token for that phone are accepted too.
    const { phone, passwd, code } = firstJson(body);
    if (!phone || !passwd) return fail(res, 400, 'phone and passwd required');
    const ph = String(phone), tu = authUser(req), c = S.codes.get(ph), v = S.verified.get(ph);
    const byCode = code != null && c && c.code === String(code) && Date.now() - c.time <= CODE_TTL;
    if (!(byCode || (tu && tu.phone === ph) || (v && Date.now() - v <= VERIFIED_TTL)))
      return fail(res, 403, 'phone not verified');
    if (byCode) S.codes.delete(ph);
    S.verified.delete(ph);
    const u = findUser((x) => x.phone === ph) || newUser({ phone: ph });
    u.passwd = String(passwd);
    return ok(res, { info: 'password set' });
  }
  if (M === 'GET' && (m = /^\/login\/wechat\/([^/]+)$/.exec(p))) {
    const code = decodeURIComponent(m[1]);
    const u = findUser((x) => x.wechat === code) || newUser({ wechat: code });
    return ok(res, { access_token: issueToken(u) });
  }

  // -- activities (no token sent by the setting and camera setting tasks) --
  if (M === 'GET' && (p === '/activity/setting' || p === '/activity/camera_setting')) {
    const a = S.activities.get(q.get('activity_id') || '');
    if (!a) return fail(res, 404, 'no such activity');
    if (p === '/activity/setting') return ok(res, { result: { settings: a.settings } });
    const cameras = a.cameras.map((c) => ({ deviceId: c.deviceId, position: c.position }));
    return ok(res, { result: { camera_count: a.camera_count != null ? a.camera_count : cameras.length, cameras } });
  }
  if (M === 'POST' && p === '/activity/add_camera_setting') {
    const { activity_id, position, deviceId } = firstJson(body);
    const a = S.activities.get(String(activity_id));
    if (!a) return fail(res, 404, 'no such activity');
    if (!deviceId || !Number.isInteger(position)) return fail(res, 400, 'position and deviceId required');
    a.cameras = a.cameras.filter((c) => c.deviceId !== deviceId);
    a.cameras.push({ deviceId, position, time: now() });
    return ok(res, { description: 'ok' });
  }
  if (p === '/activity' || p.startsWith('/activity/')) {
    const u = authUser(req);
    if (!u) return fail(res, 401, 'unauthorized');
    if (M === 'POST' && p === '/activity') {
      // ApiService.doCreateActive: multipart activity_name, mark, banner (file).
      // CreateActivityTask: JSON {activity_name, mark}.
      const parts = multipart(body, req.headers['content-type']);
      let f = {}, banner = null;
      if (parts) for (const pt of parts) { if (pt.filename != null) banner = pt; else f[pt.name] = pt.data.toString('utf8'); }
      else f = firstJson(body);
      if (!f.activity_name) return fail(res, 400, 'activity_name required');
      return ok(res, activityView(createActivity(u, String(f.activity_name), f.mark, banner), u));
    }
    if (M === 'GET' && p === '/activity/list') {
      return ok(res, [...S.activities.values()].filter((a) => canSee(a, u)).map((a) => activityView(a, u)));
    }
    if (M === 'GET' && (m = /^\/activity\/detail\/([^/]+)$/.exec(p))) {
      const a = S.activities.get(decodeURIComponent(m[1]));
      if (!a) return fail(res, 404, 'no such activity');
      if (!canSee(a, u)) return fail(res, 403, 'not your activity');
      return ok(res, activityView(a, u));
    }
    if (M === 'GET' && (m = /^\/activity\/partner_code\/([^/]+)$/.exec(p))) {
      const a = S.activities.get(decodeURIComponent(m[1]));
      if (!a) return fail(res, 404, 'no such activity');
      if (a.owner !== u.id) return fail(res, 403, 'only the owner can share');
      let code;
      do code = crypto.randomBytes(4).toString('hex').toUpperCase().slice(0, 6); while (S.shares.has(code));
      S.shares.set(code, { activityId: a.id, expires: Date.now() + SHARE_TTL * 1000 });
      return ok(res, { activity_code: code, expires_in: SHARE_TTL });
    }
    if (M === 'PUT' && (m = /^\/activity\/add_partner\/([^/]+)$/.exec(p))) {
      const sh = S.shares.get(decodeURIComponent(m[1]).toUpperCase());
      if (!sh) return fail(res, 404, 'invalid code');
      if (Date.now() > sh.expires) return fail(res, 410, 'code expired');
      const a = S.activities.get(sh.activityId);
      if (!a) return fail(res, 404, 'no such activity');
      if (a.owner === u.id) return fail(res, 409, 'you own this activity');
      if (!a.partners.includes(u.id)) a.partners.push(u.id);
      return ok(res, { info: `joined ${a.name}` });
    }
  }

  // -- tasks (IGalnoroApi; the token travels in the body as accessToken) --
  if (M === 'POST' && p === '/task/task_create') {
    const b = firstJson(body);
    if (!b.taskId) return fail(res, 400, 'taskId required');
    const uid = S.tokens.get(b.accessToken || '') || null;
    const t = Object.assign({}, b, { user: uid, state: 'created', created: now(), updates: [] });
    delete t.accessToken;
    S.tasks.set(String(b.taskId), t);
    return ok(res, { state: t.state });
  }
  if (M === 'POST' && p === '/task/task_update') {
    const b = firstJson(body);
    if (!b.taskId) return fail(res, 400, 'taskId required');
    let t = S.tasks.get(String(b.taskId));
    if (!t) S.tasks.set(String(b.taskId), (t = { taskId: b.taskId, siteId: b.siteId, type: b.type, state: 'unknown', created: now(), updates: [] }));
    const up = Object.assign({ time: now() }, b);
    delete up.accessToken;
    t.updates.push(up);
    if (b.state) t.state = b.state;
    return ok(res, { state: t.state });
  }

  // -- version check: ver.json, its info text and the APK it names --
  if (M === 'GET' && (m = /^\/apk\/mome\/([\w-]+)\/([^/]+)$/.exec(p))) {
    const v = S.versions.get(m[1]);
    if (!v) return fail(res, 404, 'no version for channel ' + m[1]);
    if (m[2] === 'ver.json') return ok(res, versionJson(req, m[1], v));
    if (m[2] === 'info.txt' && v.info) return send(res, 200, v.info, 'text/plain; charset=utf-8');
    if (m[2] === apkName(v) && v.apk) return send(res, 200, v.apk, 'application/vnd.android.package-archive');
    return fail(res, 404, 'not found');
  }

  // -- object storage --
  if ((m = /^\/oss\/([^/]+)(?:\/(.*))?$/.exec(url.pathname))) {
    const bucket = decodeURIComponent(m[1]), key = m[2] ? decodeURIComponent(m[2]) : '';
    const b = S.oss.get(bucket);
    if (M === 'PUT' && key) {
      if (!b) S.oss.set(bucket, new Map());
      S.oss.get(bucket).set(key, { data: body, type: req.headers['content-type'] || 'application/octet-stream' });
      return ok(res, { bucket, key, size: body.length });
    }
    if (M === 'GET' && !key) {
      const prefix = q.get('prefix') || '';
      return ok(res, b ? [...b.keys()].filter((k) => k.startsWith(prefix)).sort() : []);
    }
    if (M === 'GET') {
      const o = b && b.get(key);
      return o ? send(res, 200, o.data, o.type) : fail(res, 404, 'no such key');
    }
  }

  // -- HTTP file server (HttpFile): multipart with a "file" part, stored under ?file_name= --
  if (M === 'POST' && p === '/upload') {
    const name = q.get('file_name');
    const parts = multipart(body, req.headers['content-type']);
    const file = parts && (parts.find((x) => x.name === 'file') || parts.find((x) => x.filename != null));
    if (!name || !file) return fail(res, 400, 'file_name and a file part required');
    S.uploads.set(name, file.data);
    return ok(res, { file_name: name, size: file.data.length });
  }

  // -- inspection routes (the cloud's own side) --
  if (p.startsWith('/_stub/')) return stub(req, res, p, q, body, M);
  return fail(res, 404, 'no route ' + M + ' ' + p);
}

function stub(req, res, p, q, body, M) {
  let m;
  if (M === 'POST' && p === '/_stub/emit') {
    const { event, data } = firstJson(body);
    if (!event) return fail(res, 400, 'event required');
    io.emit(event, data === undefined ? {} : data);
    return ok(res, { sockets: Object.keys(io.sockets.sockets).length });
  }
  if (M === 'GET' && p === '/_stub/emitted') {
    const ev = q.get('event');
    return ok(res, ev ? S.emitted.filter((e) => e.event === ev) : S.emitted);
  }
  if (M === 'GET' && p === '/_stub/statuses') return ok(res, S.statuses);
  if (M === 'GET' && (m = /^\/_stub\/sms\/([^/]+)$/.exec(p))) {
    const c = S.codes.get(decodeURIComponent(m[1]));
    return c ? ok(res, { code: c.code, time: new Date(c.time).toISOString() }) : fail(res, 404, 'no code');
  }
  if (M === 'GET' && p === '/_stub/files') {
    const name = q.get('name'); // ?name= returns that upload's bytes
    if (name != null) return S.uploads.has(name) ? send(res, 200, S.uploads.get(name), 'application/octet-stream') : fail(res, 404, 'no such file');
    const oss = [];
    for (const [bucket, b] of S.oss) for (const [key, o] of b) oss.push({ bucket, key, size: o.data.length });
    return ok(res, { uploads: [...S.uploads].map(([name, d]) => ({ name, size: d.length })), oss });
  }
  if (M === 'GET' && p === '/_stub/tasks') return ok(res, [...S.tasks.values()]);
  if (M === 'POST' && (m = /^\/_stub\/version\/([\w-]+)$/.exec(p))) {
    const b = firstJson(body);
    const version = b.version || b.versionName;
    if (!version) return fail(res, 400, 'version required');
    S.versions.set(m[1], { version: String(version), info: b.info || '', apk: b.apk ? Buffer.from(b.apk, 'base64') : null });
    return ok(res, versionJson(req, m[1], S.versions.get(m[1])));
  }
  if (M === 'POST' && p === '/_stub/user') {
    const { phone, passwd } = firstJson(body);
    if (!phone || !passwd) return fail(res, 400, 'phone and passwd required');
    const u = findUser((x) => x.phone === String(phone)) || newUser({ phone: String(phone) });
    u.passwd = String(passwd);
    return ok(res, { id: u.id, phone: u.phone });
  }
  if (M === 'POST' && (m = /^\/_stub\/activity\/([^/]+)$/.exec(p))) {
    // What the cloud's admin side sets on an activity: settings (upload provider/url),
    // cutconfigs, type, address, siteIds, camera_count.
    const a = S.activities.get(decodeURIComponent(m[1]));
    if (!a) return fail(res, 404, 'no such activity');
    const b = firstJson(body);
    for (const k of ['settings', 'cutconfigs', 'type', 'address', 'siteIds', 'camera_count']) if (k in b) a[k] = b[k];
    return ok(res, Object.assign(activityView(a, null), { settings: a.settings, camera_count: a.camera_count }));
  }
  if (M === 'POST' && p === '/_stub/reset') { reset(); return ok(res, { reset: true }); }
  return fail(res, 404, 'no route ' + M + ' ' + p);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const body = Buffer.concat(chunks);
    const url = new URL(req.url, 'http://' + HOST);
    res.on('finish', () => console.log(`${now()} ${req.method} ${req.url} ${body.length}B -> ${res.statusCode}`));
    route(req, res, url, body).catch((e) => { console.error(e); if (!res.headersSent) fail(res, 500, String(e)); });
  });
});

// ---- socket.io: record every event a device emits ----
const io = require('socket.io')(server);
io.on('connection', (socket) => {
  console.log(`${now()} socket connected ${socket.id}`);
  socket.use((packet, next) => {
    const [event, ...args] = packet;
    push(S.emitted, { event, data: args.length === 1 ? args[0] : args, socket: socket.id, time: now() });
    console.log(`${now()} socket event ${event} ${JSON.stringify(args)}`);
    next();
  });
  socket.on('disconnect', (why) => console.log(`${now()} socket disconnected ${socket.id} (${why})`));
});

// ---- gRPC: ws.galnoro.device.status ----
const def = protoLoader.loadSync(PROTO, { longs: String, enums: String, defaults: true, oneofs: true });
const svc = grpc.loadPackageDefinition(def).ws.galnoro.device.status;
function record(rpc, call, msg) {
  const entry = Object.assign({ rpc, peer: call.getPeer(), time: now() }, msg);
  push(S.statuses, entry);
  console.log(`${now()} grpc ${rpc} ${JSON.stringify(msg)}`);
  return entry;
}
// A stream's messages get ended: true once the device closes its side.
function bidi(rpc) {
  return (call) => {
    const got = [];
    call.on('data', (msg) => { got.push(record(rpc, call, msg)); call.write({}); });
    call.on('end', () => { got.forEach((e) => { e.ended = true; }); call.end(); });
    call.on('error', () => {});
  };
}
const grpcServer = new grpc.Server();
grpcServer.addService(svc.service, {
  UpdateDeviceStatus: bidi('UpdateDeviceStatus'),
  NotifyDeviceStatus: bidi('NotifyDeviceStatus'),
  GetDeviceStatus: (call, cb) => { record('GetDeviceStatus', call, call.request); cb(null, {}); },
});
grpcServer.bindAsync(`${HOST}:${GRPC_PORT}`, grpc.ServerCredentials.createInsecure(), (err, port) => {
  if (err) { console.error('gRPC bind failed:', err.message); process.exit(1); }
  console.log(`gRPC device status on ${HOST}:${port}`);
});
server.listen(PORT, HOST, () => console.log(`HTTP + socket.io on http://${HOST}:${PORT}/`));
