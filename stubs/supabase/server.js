// Local stand-in for the Supabase backend (auth/v1, PostgREST-style rest/v1 and rpc, realtime
// websocket, functions/v1) and for Cloudinary's unsigned upload API, used by Velrotra's tests and
// local runs over loopback. It is NOT the real service: it implements only what the app calls,
// and hands the data work to PostgreSQL (schema in supabase/schema.sql).
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { Pool, Client } = require('pg');
const { WebSocketServer } = require('ws');

// ---------- settings ----------
const env = process.env;
const PORT = Number(env.PORT || 54321);
const HOST = env.HOST || '127.0.0.1';
const PUBLIC_URL = (env.PUBLIC_URL || `http://127.0.0.1:${PORT}`).replace(/\/+$/, '');
const DATABASE_URL = env.DATABASE_URL || 'postgres://postgres@127.0.0.1:54322/velrotra';
const JWT_SECRET = env.JWT_SECRET || 'velrotra-local-stand-in-jwt-secret-not-for-production';
// HS256 {"role":"anon","iss":"velrotra-stand-in","iat":1767225600,"exp":4102444800} (default secret)
const ANON_KEY = env.ANON_KEY || 'eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJyb2xlIjoiYW5vbiIsImlzcyI6InZlbHJvdHJhLXN0YW5kLWluIiwiaWF0IjoxNzY3MjI1NjAwLCJleHAiOjQxMDI0NDQ4MDB9.kRZ1ikGtZzo46X4p04BfUL8_z7SwktT7MsVaZKxGPKU';
// Same, role service_role (bypasses RLS; for tests that seed data)
const SERVICE_ROLE_KEY = env.SERVICE_ROLE_KEY || 'eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJyb2xlIjoic2VydmljZV9yb2xlIiwiaXNzIjoidmVscm90cmEtc3RhbmQtaW4iLCJpYXQiOjE3NjcyMjU2MDAsImV4cCI6NDEwMjQ0NDgwMH0.fc2bOUrt8uQu8tpCfcv5x247CPE56xcST569Rwxt2tw';
const JWT_EXPIRY = Number(env.JWT_EXPIRY || 3600);
const UPLOAD_DIR = env.UPLOAD_DIR || '/tmp/velrotra-uploads';
const MAX_UPLOAD = Number(env.MAX_UPLOAD_MB || 100) * 1024 * 1024;
const LIVEKIT_URL = env.LIVEKIT_URL || 'ws://127.0.0.1:7880';
const LIVEKIT_API_KEY = env.LIVEKIT_API_KEY || 'devkey';
const LIVEKIT_API_SECRET = env.LIVEKIT_API_SECRET || 'velrotra-livekit-stand-in-secret';

const pool = new Pool({ connectionString: DATABASE_URL, max: 10, options: '-c TimeZone=UTC' });
pool.on('error', (e) => console.error('pg pool:', e.message));

// ---------- small helpers ----------
const now = () => Math.floor(Date.now() / 1000);
const q = (id) => '"' + String(id).replace(/"/g, '""') + '"';
const sha224 = (s) => crypto.createHash('sha224').update(s).digest('hex');
const b64u = (s) => Buffer.from(s).toString('base64url');

function signJwt(payload, secret = JWT_SECRET) {
  const head = b64u(JSON.stringify({ alg: 'HS256', typ: 'JWT' })) + '.' + b64u(JSON.stringify(payload));
  return head + '.' + crypto.createHmac('sha256', secret).update(head).digest('base64url');
}
// -> claims, or throws Error('expired' | 'invalid')
function verifyJwt(tok, secret = JWT_SECRET) {
  const p = String(tok).split('.');
  if (p.length !== 3) throw new Error('invalid');
  const want = crypto.createHmac('sha256', secret).update(p[0] + '.' + p[1]).digest();
  const got = Buffer.from(p[2], 'base64url');
  if (got.length !== want.length || !crypto.timingSafeEqual(got, want)) throw new Error('invalid');
  let c;
  try { c = JSON.parse(Buffer.from(p[1], 'base64url').toString()); } catch { throw new Error('invalid'); }
  if (typeof c.exp === 'number' && c.exp <= now()) throw new Error('expired');
  return c;
}

function send(res, status, body, headers = {}) {
  const h = { 'Access-Control-Allow-Origin': '*', ...headers };
  if (body === undefined || body === null || status === 204) { res.writeHead(status, h); return res.end(); }
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  h['Content-Type'] = h['Content-Type'] || 'application/json; charset=utf-8';
  res.writeHead(status, h);
  res.end(text);
}

function readBody(req, limit = 20 * 1024 * 1024) {
  return new Promise((resolve, reject) => {
    const chunks = []; let n = 0;
    req.on('data', (c) => { n += c.length; if (n > limit) { reject(Object.assign(new Error('Payload too large'), { status: 413 })); req.destroy(); } else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}
async function readJson(req) {
  const b = (await readBody(req)).toString('utf8').trim();
  if (!b) return {};
  try { return JSON.parse(b); } catch { throw Object.assign(new Error('Empty or invalid json'), { status: 400, code: 'PGRST102' }); }
}

function decodePart(s) {
  try { return decodeURIComponent(s.replace(/\+/g, ' ')); } catch { return s; }
}
function parseQuery(rawUrl) {
  const i = rawUrl.indexOf('?');
  if (i < 0) return [];
  return rawUrl.slice(i + 1).split('&').filter(Boolean).map((kv) => {
    const j = kv.indexOf('=');
    return j < 0 ? [decodePart(kv), ''] : [decodePart(kv.slice(0, j)), decodePart(kv.slice(j + 1))];
  });
}

function apiKeyOk(req, query) {
  const k = req.headers.apikey || (query.find(([k]) => k === 'apikey') || [])[1];
  return k === ANON_KEY || k === SERVICE_ROLE_KEY ? true : (k ? 'invalid' : 'missing');
}
function bearer(req) {
  const a = req.headers.authorization || '';
  const m = /^Bearer\s+(.+)$/i.exec(a);
  return m ? m[1].trim() : null;
}

// ---------- database catalog (public schema) ----------
let cat = null, catLoadedAt = 0;
async function loadCatalog() {
  const rels = (await pool.query(`
    select c.oid::int as oid, c.relname as name, c.relkind as kind from pg_class c
    where c.relnamespace = 'public'::regnamespace and c.relkind in ('r','v','m','p','f')`)).rows;
  const cols = (await pool.query(`
    select a.attrelid::int as rel, a.attname as name, format_type(a.atttypid, a.atttypmod) as type, t.typname
    from pg_attribute a join pg_type t on t.oid = a.atttypid join pg_class c on c.oid = a.attrelid
    where c.relnamespace = 'public'::regnamespace and a.attnum > 0 and not a.attisdropped
    order by a.attrelid, a.attnum`)).rows;
  const cons = (await pool.query(`
    select conname as name, contype as type, conrelid::int as rel, confrelid::int as frel,
      array(select a.attname::text from unnest(conkey) with ordinality k(n, i) join pg_attribute a on a.attrelid = conrelid and a.attnum = k.n order by k.i) as cols,
      array(select a.attname::text from unnest(confkey) with ordinality k(n, i) join pg_attribute a on a.attrelid = confrelid and a.attnum = k.n order by k.i) as fcols
    from pg_constraint where contype in ('p','f') and connamespace = 'public'::regnamespace`)).rows;
  const fns = (await pool.query(`
    select p.proname as name, p.pronargs as nargs, p.pronargdefaults as ndefaults, p.proretset as retset,
      format_type(p.prorettype, null) as rettype, rt.typtype as rettyptype, p.proargnames as argnames, p.proargmodes::text[] as argmodes,
      array(select format_type(t, null) from unnest(p.proargtypes) with ordinality x(t, i) order by i) as intypes
    from pg_proc p join pg_type rt on rt.oid = p.prorettype
    where p.pronamespace = 'public'::regnamespace and p.prokind = 'f'
      and p.prorettype not in ('trigger'::regtype, 'event_trigger'::regtype)`)).rows;
  const byOid = new Map(), byName = new Map();
  for (const r of rels) { const rel = { ...r, cols: [], colMap: new Map(), pk: [] }; byOid.set(r.oid, rel); byName.set(r.name, rel); }
  for (const c of cols) { const rel = byOid.get(c.rel); if (rel) { rel.cols.push(c); rel.colMap.set(c.name, c); } }
  const fks = [];
  for (const c of cons) {
    if (c.type === 'p' && byOid.get(c.rel)) byOid.get(c.rel).pk = c.cols;
    if (c.type === 'f' && byOid.get(c.rel) && byOid.get(c.frel)) fks.push({ name: c.name, rel: byOid.get(c.rel).name, frel: byOid.get(c.frel).name, cols: c.cols, fcols: c.fcols });
  }
  const funcs = new Map();
  for (const f of fns) {
    const names = [];
    for (let i = 0, k = 0; i < (f.argnames || f.intypes).length; i++) {
      const mode = f.argmodes ? f.argmodes[i] : 'i';
      if (mode === 'i' || mode === 'b' || mode === 'v') names.push((f.argnames && f.argnames[i]) || `$${++k}`);
    }
    f.innames = names.slice(0, f.intypes.length);
    if (!funcs.has(f.name)) funcs.set(f.name, []);
    funcs.get(f.name).push(f);
  }
  cat = { rels: byName, fks, funcs };
  catLoadedAt = Date.now();
  return cat;
}
let catReload = null, catDirty = false;
function reloadCatalogSoon() { // on DDL notifications; requests wait for it
  catDirty = true;
  if (!catReload) catReload = (async () => { while (catDirty) { catDirty = false; await loadCatalog().catch((e) => console.error('catalog:', e.message)); } catReload = null; })();
}
async function catalog(forceIfOlderMs) {
  if (catReload) await catReload;
  if (!cat || (forceIfOlderMs !== undefined && Date.now() - catLoadedAt > forceIfOlderMs)) await loadCatalog();
  return cat;
}
async function findRel(name) {
  let c = await catalog();
  if (!c.rels.has(name)) c = await catalog(200);
  return c.rels.get(name) || null;
}

// ---------- errors ----------
class ApiError extends Error {
  constructor(status, code, message, details = null, hint = null) { super(message); Object.assign(this, { status, code, details, hint }); }
}
function pgStatus(code, authed) {
  if (!code) return 500;
  if (code === '42501') return authed ? 403 : 401;
  const exact = { '23505': 409, '23503': 409, '23502': 400, '23514': 400, 'P0001': 400, '42P01': 404, '42883': 404,
    '42703': 400, '25006': 405, '21000': 400, '40001': 409, '57014': 500, '42P17': 500 };
  if (exact[code]) return exact[code];
  if (/^PT\d{3}$/.test(code)) return Number(code.slice(2));
  const cls = { '08': 503, '09': 500, '0L': 403, '0P': 403, '22': 400, '23': 400, '28': 403, '2D': 500, '38': 500,
    '39': 500, '3B': 500, '40': 500, '42': 400, '53': 503, '54': 413, '55': 500, '57': 500, '58': 500, 'P0': 400, 'XX': 500 };
  return cls[code.slice(0, 2)] || 500;
}
function sendError(res, e, authed) {
  if (e instanceof ApiError) return send(res, e.status, { code: e.code, details: e.details, hint: e.hint, message: e.message });
  if (e && e.code && typeof e.code === 'string' && e.severity) {
    return send(res, pgStatus(e.code, authed), { code: e.code, details: e.detail ?? null, hint: e.hint ?? null, message: e.message });
  }
  if (e && e.status) return send(res, e.status, { code: e.code || 'PGRST000', details: null, hint: null, message: e.message });
  console.error(e);
  return send(res, 500, { code: 'PGRST000', details: String(e && e.stack || e), hint: null, message: 'Internal error in the stand-in' });
}

// ---------- request identity ----------
// -> {role, claims, token} ; throws ApiError 401 for a bad or expired bearer
function identify(req) {
  const tok = bearer(req);
  if (!tok || tok === ANON_KEY) return { role: 'anon', claims: { role: 'anon', iss: 'velrotra-stand-in' } };
  if (tok === SERVICE_ROLE_KEY) return { role: 'service_role', claims: { role: 'service_role', iss: 'velrotra-stand-in' } };
  let claims;
  try { claims = verifyJwt(tok); } catch (e) {
    throw new ApiError(401, 'PGRST301', e.message === 'expired' ? 'JWT expired' : 'JWT could not be verified');
  }
  if (!['anon', 'authenticated', 'service_role'].includes(claims.role)) throw new ApiError(401, 'PGRST301', `role "${claims.role}" does not exist`);
  return { role: claims.role, claims, token: tok };
}

async function inTx(ident, readOnly, fn) {
  const c = await pool.connect();
  try {
    await c.query(readOnly ? 'begin read only' : 'begin');
    await c.query(`select set_config('role', $3, true), set_config('statement_timeout', '20s', true),
                          set_config('request.jwt.claims', $1, true), set_config('request.jwt.claim.sub', $2, true),
                          set_config('request.jwt.claim.role', $3, true)`,
      [JSON.stringify(ident.claims), ident.claims.sub || '', ident.role]);
    const r = await fn(c);
    await c.query('commit');
    return r;
  } catch (e) {
    await c.query('rollback').catch(() => {});
    throw e;
  } finally { c.release(); }
}

// ---------- PostgREST-style parsing ----------
// split on top-level commas, honouring parentheses and double quotes
function splitTop(s) {
  const out = []; let depth = 0, quoted = false, cur = '';
  for (let i = 0; i < s.length; i++) {
    const ch = s[i];
    if (quoted) { cur += ch; if (ch === '\\' && i + 1 < s.length) cur += s[++i]; else if (ch === '"') quoted = false; continue; }
    if (ch === '"') quoted = true;
    else if (ch === '(') depth++;
    else if (ch === ')') depth--;
    else if (ch === ',' && depth === 0) { out.push(cur); cur = ''; continue; }
    cur += ch;
  }
  if (cur !== '' || out.length) out.push(cur);
  return out;
}
const unquote = (v) => (v.length >= 2 && v[0] === '"' && v[v.length - 1] === '"') ? v.slice(1, -1).replace(/\\(.)/g, '$1') : v;
function stripSpaces(s) {
  let out = '', quoted = false;
  for (const ch of s) { if (ch === '"') quoted = !quoted; if (!quoted && /\s/.test(ch)) continue; out += ch; }
  return out;
}

function parseSelect(s) {
  return splitTop(stripSpaces(s || '*')).filter((x) => x !== '').map((item) => {
    if (item === '*') return { kind: 'star' };
    const m = /^(?:([A-Za-z_][\w]*):)?([A-Za-z_][\w]*)((?:![\w]+)*)(?:\((.*)\))?(?:::([\w ]+))?$/s.exec(item);
    if (!m) throw new ApiError(400, 'PGRST100', `failed to parse select parameter (${item})`);
    const [, alias, name, hints, inner, cast] = m;
    if (inner !== undefined) {
      const hs = hints ? hints.slice(1).split('!') : [];
      return { kind: 'embed', alias: alias || name, name, inner: hs.includes('inner'), hint: hs.find((h) => h !== 'inner' && h !== 'left') || null, sub: parseSelect(inner || '*') };
    }
    if (hints) throw new ApiError(400, 'PGRST100', `failed to parse select parameter (${item})`);
    return { kind: 'col', alias: alias || name, name, cast: cast || null };
  });
}

class Sql {
  constructor() { this.params = []; this.n = 0; }
  p(v) { this.params.push(v); return '$' + this.params.length; }
  alias() { return '_t' + (++this.n); }
}

function colOf(rel, name) {
  const c = rel.colMap.get(name);
  if (!c) throw new ApiError(400, '42703', `column ${rel.name}.${name} does not exist`);
  return c;
}

function resolveEmbed(parent, item) {
  const { fks, rels } = cat;
  let target = rels.get(item.name), viaCol = null;
  if (!target) {
    // "alias:fk_column(cols)" names the many-to-one relation by its column
    const fk = fks.find((f) => f.rel === parent.name && f.cols.length === 1 && f.cols[0] === item.name);
    if (!fk) throw new ApiError(400, 'PGRST200', `Could not find a relationship between '${parent.name}' and '${item.name}' in the schema cache`);
    target = rels.get(fk.frel); viaCol = fk;
  }
  let cands = viaCol ? [{ kind: 'one', fk: viaCol }] : [
    ...fks.filter((f) => f.rel === parent.name && f.frel === target.name).map((fk) => ({ kind: 'one', fk })),
    ...fks.filter((f) => f.rel === target.name && f.frel === parent.name).map((fk) => ({ kind: 'many', fk })),
  ];
  if (item.hint) cands = cands.filter((c) => c.fk.name === item.hint || (c.fk.cols.length === 1 && c.fk.cols[0] === item.hint));
  if (cands.length === 0) throw new ApiError(400, 'PGRST200', `Could not find a relationship between '${parent.name}' and '${item.name}' in the schema cache`);
  if (cands.length > 1) throw new ApiError(300, 'PGRST201', `Could not embed because more than one relationship was found for '${parent.name}' and '${item.name}'`, cands.map((c) => c.fk.name).join(', '), `Try changing '${item.name}' to one of: ${cands.map((c) => item.name + '!' + c.fk.name).join(', ')}`);
  return { target, ...cands[0] };
}

// select list for `rel` aliased `al`; pushes `!inner` conditions into `conds`
function selectList(sql, rel, al, items, conds) {
  const out = [];
  for (const it of items) {
    if (it.kind === 'star') { out.push(`${al}.*`); continue; }
    if (it.kind === 'col') {
      colOf(rel, it.name);
      if (it.cast && !/^[a-z_][\w ]*$/i.test(it.cast)) throw new ApiError(400, 'PGRST100', 'bad cast');
      out.push(`${al}.${q(it.name)}${it.cast ? '::' + it.cast : ''} as ${q(it.alias)}`);
      continue;
    }
    const e = resolveEmbed(rel, it);
    const ta = sql.alias();
    const join = e.kind === 'one'
      ? e.fk.cols.map((c, i) => `${ta}.${q(e.fk.fcols[i])} = ${al}.${q(c)}`).join(' and ')
      : e.fk.cols.map((c, i) => `${ta}.${q(c)} = ${al}.${q(e.fk.fcols[i])}`).join(' and ');
    const innerConds = [];
    const inner = `select ${selectList(sql, e.target, ta, it.sub, innerConds)} from public.${q(e.target.name)} ${ta} where ${[join, ...innerConds].join(' and ')}`;
    out.push(e.kind === 'one'
      ? `(select to_json(_x) from (${inner} limit 1) _x) as ${q(it.alias)}`
      : `coalesce((select json_agg(_x) from (${inner}) _x), '[]'::json) as ${q(it.alias)}`);
    if (it.inner) conds.push(`exists(select 1 from public.${q(e.target.name)} ${ta}_i where ${join.split(ta + '.').join(ta + '_i.')})`);
  }
  return out.join(', ') || `${al}.*`;
}

const OPS = { eq: '=', neq: '<>', gt: '>', gte: '>=', lt: '<', lte: '<=', like: 'like', ilike: 'ilike', cs: '@>', cd: '<@', ov: '&&', match: '~', imatch: '~*', isdistinct: 'is distinct from' };
function filterSql(sql, rel, al, colName, expr, inTree) {
  let neg = false;
  if (expr.startsWith('not.')) { neg = true; expr = expr.slice(4); }
  const d = expr.indexOf('.');
  if (d < 0) throw new ApiError(400, 'PGRST100', `failed to parse filter (${expr})`);
  const op = expr.slice(0, d); let val = expr.slice(d + 1);
  colOf(rel, colName);
  const c = `${al}.${q(colName)}`;
  let s;
  if (op === 'is') {
    const v = val.toLowerCase();
    if (!['null', 'true', 'false', 'unknown'].includes(v)) throw new ApiError(400, 'PGRST100', `failed to parse filter (is.${val})`);
    s = `${c} is ${v}`;
  } else if (op === 'in') {
    const m = /^\((.*)\)$/s.exec(val);
    if (!m) throw new ApiError(400, 'PGRST100', `failed to parse filter (in.${val})`);
    const list = m[1] === '' ? [] : splitTop(m[1]).map(unquote);
    s = `${c} = any(${sql.p(list)})`;
  } else if (OPS[op]) {
    if (inTree) val = unquote(val);
    if (op === 'like' || op === 'ilike') val = val.replace(/\*/g, '%');
    s = `${c} ${OPS[op]} ${sql.p(val)}`;
  } else throw new ApiError(400, 'PGRST100', `failed to parse filter (${op}.${val})`);
  return neg ? `not (${s})` : s;
}
function treeSql(sql, rel, al, op, body) {
  const m = /^\((.*)\)$/s.exec(body);
  if (!m) throw new ApiError(400, 'PGRST100', `failed to parse logic tree (${body})`);
  const parts = splitTop(m[1]).map((item) => {
    const t = /^(not\.)?(and|or)(\(.*\))$/s.exec(item);
    if (t) return (t[1] ? 'not ' : '') + treeSql(sql, rel, al, t[2], t[3]);
    const d = item.indexOf('.');
    if (d < 0) throw new ApiError(400, 'PGRST100', `failed to parse logic tree (${item})`);
    return filterSql(sql, rel, al, item.slice(0, d), item.slice(d + 1), true);
  });
  return '(' + (parts.length ? parts.join(op === 'or' ? ' or ' : ' and ') : (op === 'or' ? 'false' : 'true')) + ')';
}
function whereSql(sql, rel, al, filters) {
  const out = [];
  for (const [k, v] of filters) {
    const t = /^(not\.)?(and|or)$/.exec(k);
    if (t) { out.push((t[1] ? 'not ' : '') + treeSql(sql, rel, al, t[2], v)); continue; }
    if (k.includes('.')) throw new ApiError(400, 'PGRST100', `filters on embedded resources (${k}) are not supported by the stand-in`);
    out.push(filterSql(sql, rel, al, k, v, false));
  }
  return out;
}
function orderSql(rel, al, s) {
  return splitTop(s).filter(Boolean).map((term) => {
    const [col, ...mods] = term.split('.');
    colOf(rel, col);
    let dir = '', nulls = '';
    for (const m of mods) {
      if (m === 'asc' || m === 'desc') dir = ' ' + m;
      else if (m === 'nullsfirst') nulls = ' nulls first';
      else if (m === 'nullslast') nulls = ' nulls last';
      else throw new ApiError(400, 'PGRST100', `failed to parse order (${term})`);
    }
    return `${al}.${q(col)}${dir}${nulls}`;
  }).join(', ');
}
function parsePrefer(h) {
  const p = {};
  for (const part of String(h || '').split(',')) { const [k, v] = part.trim().split('='); if (k) p[k.trim()] = (v || '').trim(); }
  return p;
}
function intParam(v, name) {
  if (!/^\d+$/.test(v)) throw new ApiError(400, 'PGRST100', `failed to parse ${name} (${v})`);
  return Number(v);
}

// ---------- rest/v1/<table> ----------
async function handleTable(req, res, tname, query, ident) {
  const rel = await findRel(tname); // waits for a pending catalog reload
  if (!rel) throw new ApiError(404, 'PGRST205', `Could not find the table 'public.${tname}' in the schema cache`);
  const method = req.method;
  const prefer = parsePrefer(req.headers.prefer);
  let select = '*', order = null, limit = null, offset = null, onConflict = null;
  const filters = [];
  for (const [k, v] of query) {
    if (k === 'select') select = v;
    else if (k === 'order') order = v;
    else if (k === 'limit') limit = intParam(v, 'limit');
    else if (k === 'offset') offset = intParam(v, 'offset');
    else if (k === 'on_conflict') onConflict = v;
    else if (k === 'columns' || k === 'apikey') continue;
    else filters.push([k, v]);
  }
  const items = parseSelect(select);
  const sql = new Sql();
  const al = '_t0';

  if (method === 'GET') {
    const conds = [];
    const list = selectList(sql, rel, al, items, conds);
    const where = [...whereSql(sql, rel, al, filters), ...conds];
    let text = `select ${list} from public.${q(rel.name)} ${al}${where.length ? ' where ' + where.join(' and ') : ''}`;
    if (order) text += ` order by ${orderSql(rel, al, order)}`;
    if (limit !== null) text += ` limit ${limit}`;
    if (offset !== null) text += ` offset ${offset}`;
    const countExact = prefer.count === 'exact';
    const r = await inTx(ident, true, async (c) => {
      const main = await c.query(`select coalesce(json_agg(_r), '[]'::json)::text as body, count(*)::int as n from (${text}) _r`, sql.params);
      let total = '*';
      if (countExact) {
        const csql = new Sql(); const w = whereSql(csql, rel, al, filters);
        total = (await c.query(`select count(*)::int as n from public.${q(rel.name)} ${al}${w.length ? ' where ' + w.join(' and ') : ''}`, csql.params)).rows[0].n;
      }
      return { ...main.rows[0], total };
    });
    const first = offset || 0;
    return send(res, 200, r.body, { 'Content-Range': r.n ? `${first}-${first + r.n - 1}/${r.total}` : `*/${r.total}` });
  }

  const wantRep = prefer.return === 'representation';
  let dml;
  if (method === 'POST') {
    let body = await readJson(req);
    const rows = Array.isArray(body) ? body : [body];
    if (rows.some((r) => r === null || typeof r !== 'object' || Array.isArray(r))) throw new ApiError(400, 'PGRST102', 'All object keys must match');
    if (rows.length === 0) return wantRep ? send(res, 201, '[]') : send(res, 201, null);
    const keys = [];
    for (const r of rows) for (const k of Object.keys(r)) if (!keys.includes(k)) keys.push(k);
    for (const k of keys) if (!rel.colMap.has(k)) throw new ApiError(400, 'PGRST204', `Could not find the '${k}' column of '${rel.name}' in the schema cache`);
    const cols = keys.map(q).join(', ');
    dml = keys.length
      ? `insert into public.${q(rel.name)} as ${al} (${cols}) select ${cols} from json_populate_recordset(null::public.${q(rel.name)}, ${sql.p(JSON.stringify(rows))}::json)`
      : `insert into public.${q(rel.name)} as ${al} default values`;
    const res_ = prefer.resolution;
    if (res_ === 'merge-duplicates' || res_ === 'ignore-duplicates') {
      const target = onConflict ? onConflict.split(',').map((s) => s.trim()) : rel.pk;
      if (!target.length) throw new ApiError(400, 'PGRST100', `on_conflict needs columns: '${rel.name}' has no primary key`);
      target.forEach((c) => colOf(rel, c));
      const upd = keys.filter((k) => !target.includes(k));
      dml += ` on conflict (${target.map(q).join(', ')}) do ` + (res_ === 'ignore-duplicates' ? 'nothing'
        : 'update set ' + (upd.length ? upd : target).map((k) => `${q(k)} = excluded.${q(k)}`).join(', '));
    } else if (onConflict) {
      onConflict.split(',').forEach((c) => colOf(rel, c.trim()));
    }
  } else if (method === 'PATCH') {
    const body = await readJson(req);
    if (body === null || typeof body !== 'object' || Array.isArray(body)) throw new ApiError(400, 'PGRST102', 'PATCH body must be a JSON object');
    const keys = Object.keys(body);
    for (const k of keys) if (!rel.colMap.has(k)) throw new ApiError(400, 'PGRST204', `Could not find the '${k}' column of '${rel.name}' in the schema cache`);
    if (!keys.length) return wantRep ? send(res, 200, '[]') : send(res, 204, null);
    const src = sql.p(JSON.stringify(body));
    const where = whereSql(sql, rel, al, filters);
    if (!where.length) throw new ApiError(400, '21000', 'UPDATE requires a WHERE clause');
    dml = `update public.${q(rel.name)} ${al} set ${keys.map((k) => `${q(k)} = _src.${q(k)}`).join(', ')} from json_populate_record(null::public.${q(rel.name)}, ${src}::json) _src where ${where.join(' and ')}`;
  } else if (method === 'DELETE') {
    const where = whereSql(sql, rel, al, filters);
    if (!where.length) throw new ApiError(400, '21000', 'DELETE requires a WHERE clause');
    dml = `delete from public.${q(rel.name)} ${al} where ${where.join(' and ')}`;
  } else {
    throw new ApiError(405, 'PGRST117', `Unsupported HTTP method: ${method}`);
  }
  const ok = method === 'POST' ? 201 : 200;
  if (!wantRep) {
    await inTx(ident, false, (c) => c.query(dml, sql.params));
    return send(res, method === 'POST' ? 201 : 204, null);
  }
  const conds = [];
  const list = selectList(sql, rel, al, items, conds);
  let text = `with _m as (${dml} returning ${al}.*), _q as (select ${list} from _m ${al}${conds.length ? ' where ' + conds.join(' and ') : ''}`;
  if (order) text += ` order by ${orderSql(rel, al, order)}`;
  text += `) select coalesce(json_agg(_q), '[]'::json)::text as body from _q`;
  const body = await inTx(ident, false, async (c) => (await c.query(text, sql.params)).rows[0].body);
  return send(res, ok, body);
}

// ---------- rest/v1/rpc/<fn> ----------
function rpcParam(v, type) {
  if (v === null || v === undefined) return null;
  if (type.endsWith('[]') && Array.isArray(v)) return v.map((e) => (e !== null && typeof e === 'object') ? JSON.stringify(e) : e);
  if (typeof v === 'object') return JSON.stringify(v);
  return v;
}
async function handleRpc(req, res, fname, query, ident) {
  let args;
  if (req.method === 'POST') args = await readJson(req);
  else if (req.method === 'GET') { args = {}; for (const [k, v] of query) if (k !== 'apikey') args[k] = v; }
  else throw new ApiError(405, 'PGRST101', 'Only GET and POST are allowed for functions');
  if (args === null || typeof args !== 'object' || Array.isArray(args)) throw new ApiError(400, 'PGRST102', 'RPC arguments must be a JSON object');
  const keys = Object.keys(args);
  const pick = (c) => (c.funcs.get(fname) || []).find((f) =>
    keys.every((k) => f.innames.includes(k)) && f.innames.slice(0, f.nargs - f.ndefaults).every((n) => keys.includes(n)));
  let c = await catalog(); let f = pick(c);
  if (!f) { c = await catalog(200); f = pick(c); }
  if (!f) throw new ApiError(404, 'PGRST202', `Could not find the function public.${fname}(${keys.join(', ')}) in the schema cache`, null,
    'Perhaps you meant to call the function with different named arguments');
  const sql = new Sql();
  const call = `public.${q(fname)}(${keys.map((k) => `${q(k)} => ${sql.p(rpcParam(args[k], f.intypes[f.innames.indexOf(k)]))}::${f.intypes[f.innames.indexOf(k)]}`).join(', ')})`;
  let text, kind;
  if (f.rettype === 'void' && !f.retset) { text = `select ${call}`; kind = 'void'; }
  else if (f.retset) { text = `select coalesce(json_agg(_r), '[]'::json)::text as body from ${call} _r`; kind = 'json'; }
  else if (f.rettyptype === 'c' || f.rettype === 'record') { text = `select to_json(_r)::text as body from ${call} _r`; kind = 'json'; }
  else { text = `select to_json(${call})::text as body`; kind = 'json'; }
  const r = await inTx(ident, req.method === 'GET', (cl) => cl.query(text, sql.params));
  if (kind === 'void') return send(res, 204, null);
  return send(res, 200, r.rows[0] ? (r.rows[0].body ?? 'null') : 'null');
}

// ---------- auth/v1 (GoTrue shapes) ----------
const authErr = (status, error_code, msg, extra = {}) => Object.assign(new Error(msg), { authErr: { code: status, error_code, msg, ...extra } });
const EMAIL_RE = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;

function userJson(u) {
  return {
    id: u.id, aud: 'authenticated', role: 'authenticated', email: u.email, email_confirmed_at: u.email_confirmed_at,
    phone: '', confirmed_at: u.email_confirmed_at, last_sign_in_at: u.last_sign_in_at, app_metadata: u.raw_app_meta_data,
    user_metadata: u.raw_user_meta_data, identities: [], created_at: u.created_at, updated_at: u.updated_at, is_anonymous: false,
  };
}
function accessToken(u, sessionId, method) {
  const t = now();
  return signJwt({
    aud: 'authenticated', exp: t + JWT_EXPIRY, iat: t, iss: `${PUBLIC_URL}/auth/v1`, sub: u.id, email: u.email, phone: '',
    app_metadata: u.raw_app_meta_data, user_metadata: u.raw_user_meta_data, role: 'authenticated', aal: 'aal1',
    amr: [{ method, timestamp: t }], session_id: sessionId, is_anonymous: false,
  });
}
async function newSession(db, userId, method, sessionId = crypto.randomUUID(), parent = null) {
  const u = (await db.query('update auth.users set last_sign_in_at = now() where id = $1 returning *', [userId])).rows[0];
  const refresh = crypto.randomBytes(16).toString('hex');
  await db.query('insert into auth.refresh_tokens (token, user_id, session_id, parent) values ($1, $2, $3, $4)', [refresh, userId, sessionId, parent]);
  return { access_token: accessToken(u, sessionId, method), token_type: 'bearer', expires_in: JWT_EXPIRY, expires_at: now() + JWT_EXPIRY, refresh_token: refresh, user: userJson(u) };
}
async function authUser(req) {
  const tok = bearer(req);
  if (!tok || tok === ANON_KEY || tok === SERVICE_ROLE_KEY) throw authErr(401, 'no_authorization', 'This endpoint requires a Bearer token');
  let claims;
  try { claims = verifyJwt(tok); } catch (e) {
    throw authErr(403, 'bad_jwt', e.message === 'expired' ? 'invalid JWT: unable to parse or verify signature, token has invalid claims: token is expired' : 'invalid JWT: unable to parse or verify signature');
  }
  const u = (await pool.query('select * from auth.users where id = $1', [claims.sub])).rows[0];
  if (!u) throw authErr(403, 'user_not_found', 'User from sub claim in JWT does not exist');
  return { u, claims };
}
async function mail(db, to, subject, body, token) {
  await db.query('insert into auth.mail_outbox (recipient, subject, body, token) values ($1, $2, $3, $4)', [to, subject, body, token]);
  console.log(`[mail] to=${to} subject=${subject}`);
}
function checkPassword(p) {
  if (typeof p !== 'string' || p === '') throw authErr(422, 'validation_failed', 'Signup requires a valid password');
  if (p.length < 6) throw authErr(422, 'weak_password', 'Password should be at least 6 characters.', { weak_password: { reasons: ['length'] } });
}

async function handleAuth(req, res, sub, query) {
  const m = req.method;
  const grant = (query.find(([k]) => k === 'grant_type') || [])[1];
  try {
    if (m === 'GET' && (sub === 'health' || sub === 'settings')) return send(res, 200, sub === 'health' ? { name: 'GoTrue (stand-in)', version: 'stand-in' } : { external: { email: true }, disable_signup: false, mailer_autoconfirm: true });
    if (m === 'POST' && sub === 'signup') {
      const b = await readJson(req);
      const email = String(b.email || '').trim().toLowerCase();
      if (!email && !b.phone) throw authErr(400, 'validation_failed', 'To signup, please provide your email');
      if (!EMAIL_RE.test(email)) throw authErr(400, 'validation_failed', 'Unable to validate email address: invalid format');
      checkPassword(b.password);
      const meta = (b.data && typeof b.data === 'object') ? b.data : {};
      const c = await pool.connect();
      try {
        await c.query('begin');
        const ins = await c.query(`insert into auth.users (email, encrypted_password, raw_user_meta_data, email_confirmed_at)
          values ($1, crypt($2, gen_salt('bf', 6)), $3, now()) on conflict do nothing returning id`, [email, b.password, JSON.stringify(meta)]);
        if (!ins.rows.length) throw authErr(422, 'user_already_exists', 'User already registered');
        const s = await newSession(c, ins.rows[0].id, 'password');
        await c.query('commit');
        return send(res, 200, s);
      } catch (e) { await c.query('rollback').catch(() => {}); throw e; } finally { c.release(); }
    }
    if (m === 'POST' && sub === 'token' && grant === 'password') {
      const b = await readJson(req);
      const email = String(b.email || '').trim().toLowerCase();
      if (!email || !b.password) throw authErr(400, 'validation_failed', 'missing email or phone');
      const u = (await pool.query('select id from auth.users where lower(email) = $1 and encrypted_password = crypt($2, encrypted_password)', [email, String(b.password)])).rows[0];
      if (!u) throw authErr(400, 'invalid_credentials', 'Invalid login credentials');
      return send(res, 200, await newSession(pool, u.id, 'password'));
    }
    if (m === 'POST' && sub === 'token' && grant === 'refresh_token') {
      const b = await readJson(req);
      const old = (await pool.query(`update auth.refresh_tokens set revoked = true, updated_at = now()
        where token = $1 and not revoked returning user_id, session_id`, [String(b.refresh_token || '')])).rows[0];
      if (!old) throw authErr(400, 'refresh_token_not_found', 'Invalid Refresh Token: Refresh Token Not Found');
      return send(res, 200, await newSession(pool, old.user_id, 'token', old.session_id, b.refresh_token));
    }
    if (m === 'POST' && sub === 'token') throw authErr(400, 'validation_failed', 'unsupported_grant_type');
    if (m === 'POST' && sub === 'recover') {
      const b = await readJson(req);
      const email = String(b.email || '').trim().toLowerCase();
      if (!EMAIL_RE.test(email)) throw authErr(400, 'validation_failed', 'Unable to validate email address: invalid format');
      const u = (await pool.query('select id from auth.users where lower(email) = $1', [email])).rows[0];
      if (u) {
        const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
        await pool.query(`delete from auth.one_time_tokens where user_id = $1 and token_type = 'recovery'`, [u.id]);
        await pool.query(`insert into auth.one_time_tokens (user_id, token_type, token_hash, relates_to, expires_at)
          values ($1, 'recovery', $2, $3, now() + interval '1 hour')`, [u.id, sha224(email + code), email]);
        await mail(pool, email, 'Reset Your Password', `Your Velrotra password reset code is ${code}. It expires in 1 hour.\n`, code);
      }
      return send(res, 200, {});
    }
    if (m === 'POST' && sub === 'verify') {
      const b = await readJson(req);
      const type = b.type === 'email' ? 'magiclink' : b.type;
      if (type !== 'recovery' && type !== 'magiclink') throw authErr(400, 'validation_failed', 'Verify requires a verification type');
      let hash;
      if (b.token_hash) hash = String(b.token_hash);
      else if (b.email && b.token) hash = sha224(String(b.email).trim().toLowerCase() + String(b.token).trim());
      else throw authErr(400, 'validation_failed', 'Verify requires either a token or a token hash');
      const t = (await pool.query(`delete from auth.one_time_tokens where token_type = $1 and token_hash = $2 and expires_at > now()
        returning user_id`, [type, hash])).rows[0];
      if (!t) throw authErr(403, 'otp_expired', 'Token has expired or is invalid');
      return send(res, 200, await newSession(pool, t.user_id, type === 'recovery' ? 'otp' : 'magiclink'));
    }
    if (m === 'GET' && sub === 'user') return send(res, 200, userJson((await authUser(req)).u));
    if (m === 'PUT' && sub === 'user') {
      const { u } = await authUser(req);
      const b = await readJson(req);
      if (b.password !== undefined) {
        checkPassword(b.password);
        const same = (await pool.query('select encrypted_password = crypt($2, encrypted_password) as same from auth.users where id = $1', [u.id, b.password])).rows[0].same;
        if (same) throw authErr(422, 'same_password', 'New password should be different from the old password.');
        await pool.query(`update auth.users set encrypted_password = crypt($2, gen_salt('bf', 6)), updated_at = now() where id = $1`, [u.id, b.password]);
      }
      if (b.data && typeof b.data === 'object') await pool.query('update auth.users set raw_user_meta_data = raw_user_meta_data || $2, updated_at = now() where id = $1', [u.id, JSON.stringify(b.data)]);
      if (b.email !== undefined) {
        const email = String(b.email).trim().toLowerCase();
        if (!EMAIL_RE.test(email)) throw authErr(400, 'validation_failed', 'Unable to validate email address: invalid format');
        try { await pool.query('update auth.users set email = $2, updated_at = now() where id = $1', [u.id, email]); } catch (e) {
          if (e.code === '23505') throw authErr(422, 'email_exists', 'A user with this email address has already been registered'); throw e;
        }
      }
      return send(res, 200, userJson((await pool.query('select * from auth.users where id = $1', [u.id])).rows[0]));
    }
    if (m === 'POST' && sub === 'logout') {
      const { claims } = await authUser(req);
      await pool.query('update auth.refresh_tokens set revoked = true where session_id = $1', [claims.session_id || null]);
      return send(res, 204, null);
    }
    throw authErr(404, 'not_found', 'Not found');
  } catch (e) {
    if (e.authErr) return send(res, e.authErr.code, e.authErr);
    throw e;
  }
}

// ---------- functions/v1/<name> ----------
const tableExists = async (t) => (await pool.query('select to_regclass($1) is not null as ok', [`public.${t}`])).rows[0].ok;
async function handleFunction(req, res, name) {
  if (req.method !== 'POST') return send(res, 405, { code: 405, message: 'Method not allowed' });
  const tok = bearer(req);
  if (!tok) return send(res, 401, { code: 401, message: 'Missing authorization header' });
  let claims;
  try { claims = verifyJwt(tok); } catch { return send(res, 401, { code: 401, message: 'Invalid JWT' }); }
  if (name === 'chatify-link') {
    if (!claims.sub) return send(res, 401, { error: 'Sign in required' });
    await readBody(req);
    const hash = sha224(crypto.randomBytes(32).toString('hex'));
    await pool.query(`insert into auth.one_time_tokens (user_id, token_type, token_hash, relates_to, expires_at)
      values ($1, 'magiclink', $2, 'chatify', now() + interval '1 hour')`, [claims.sub, hash]);
    return send(res, 200, { token_hash: hash });
  }
  if (name === 'live-token') {
    if (!claims.sub) return send(res, 401, { error: 'Sign in required' });
    const b = await readJson(req);
    const classId = String(b.live_class_id ?? '');
    if (!classId || !(await tableExists('live_classes'))) return send(res, 404, { error: 'Class not found' });
    const lc = (await pool.query('select to_jsonb(c) as r from public.live_classes c where c.id::text = $1 limit 1', [classId])).rows[0];
    if (!lc) return send(res, 404, { error: 'Class not found' });
    const cls = lc.r, uid = claims.sub;
    const isHost = String(cls.host_id) === uid;
    let part = null;
    if (await tableExists('live_class_participants')) {
      part = ((await pool.query(`select to_jsonb(p) as r from public.live_class_participants p
        where p.live_class_id::text = $1 and p.user_id::text = $2 limit 1`, [classId, uid])).rows[0] || {}).r || null;
    }
    if (!isHost && part && part.kicked === true) return send(res, 403, { error: 'You were removed from this class' });
    if (!isHost && cls.is_paid === true && b.preview !== true) {
      let ticket = false;
      if (await tableExists('live_class_tickets')) {
        ticket = (await pool.query(`select 1 from public.live_class_tickets t where t.live_class_id::text = $1 and t.user_id::text = $2 limit 1`, [classId, uid])).rows.length > 0;
      }
      if (!ticket) return send(res, 403, { error: 'Ticket required' });
    }
    const canPublish = isHost || (part && part.speaker_status === 'approved') || false;
    const t = now();
    const token = signJwt({
      iss: LIVEKIT_API_KEY, sub: uid, nbf: t, iat: t, exp: t + 6 * 3600, name: claims.email || uid,
      room: classId, identity: uid, canPublish,
      video: { room: classId, roomJoin: true, canPublish, canSubscribe: true, canPublishData: true },
    }, LIVEKIT_API_SECRET);
    return send(res, 200, { token, url: LIVEKIT_URL, can_publish: canPublish });
  }
  return send(res, 404, { code: 'NOT_FOUND', message: 'Requested function was not found' });
}

// ---------- Cloudinary unsigned upload + delivery ----------
const MIME_EXT = { 'image/jpeg': 'jpg', 'image/png': 'png', 'image/gif': 'gif', 'image/webp': 'webp', 'image/heic': 'heic',
  'video/mp4': 'mp4', 'video/quicktime': 'mov', 'video/webm': 'webm', 'video/3gpp': '3gp', 'audio/mpeg': 'mp3', 'audio/mp4': 'm4a',
  'audio/aac': 'aac', 'audio/ogg': 'ogg', 'audio/wav': 'wav', 'audio/x-wav': 'wav', 'audio/webm': 'webm', 'application/pdf': 'pdf' };
const EXT_MIME = Object.fromEntries(Object.entries(MIME_EXT).map(([m, e]) => [e, m]));
Object.assign(EXT_MIME, { jpeg: 'image/jpeg', jpg: 'image/jpeg', mp4: 'video/mp4', webm: 'video/webm', m4a: 'audio/mp4' });

function multipart(req, boundary, tmpPath) {
  return new Promise((resolve, reject) => {
    const delim = Buffer.from('\r\n--' + boundary);
    let buf = Buffer.from('\r\n'), state = 'body0', part = null, total = 0, failed = false, out = null, outDone = Promise.resolve();
    const fields = {}; let file = null;
    const fail = (e) => { if (failed) return; failed = true; if (out) out.destroy(); req.resume(); reject(e); };
    const write = (chunk) => {
      if (!part || !chunk.length) return;
      if (part.isFile) { file.bytes += chunk.length; if (!out.write(chunk)) { req.pause(); out.once('drain', () => req.resume()); } }
      else part.chunks.push(chunk);
    };
    const endPart = () => {
      if (!part) return;
      if (part.isFile) out.end(() => req.resume()); else fields[part.name] = Buffer.concat(part.chunks).toString('utf8');
      part = null;
    };
    const pump = () => {
      for (;;) {
        if (state === 'body0' || state === 'body') {
          const i = buf.indexOf(delim);
          if (i < 0) {
            if (buf.length > delim.length) { write(buf.subarray(0, buf.length - delim.length)); buf = buf.subarray(buf.length - delim.length); }
            return;
          }
          write(buf.subarray(0, i)); endPart();
          buf = buf.subarray(i + delim.length); state = 'after';
        }
        if (state === 'after') {
          if (buf.length < 2) return;
          if (buf[0] === 45 && buf[1] === 45) { state = 'done'; return; }
          const j = buf.indexOf('\r\n'); if (j < 0) return;
          buf = buf.subarray(j + 2); state = 'headers';
        }
        if (state === 'headers') {
          const k = buf.indexOf('\r\n\r\n');
          if (k < 0) { if (buf.length > 16384) fail(new Error('Malformed multipart headers')); return; }
          const headers = {};
          for (const line of buf.subarray(0, k).toString('utf8').split('\r\n')) { const c = line.indexOf(':'); if (c > 0) headers[line.slice(0, c).trim().toLowerCase()] = line.slice(c + 1).trim(); }
          buf = buf.subarray(k + 4); state = 'body';
          const cd = headers['content-disposition'] || '';
          const name = (/\bname="([^"]*)"/.exec(cd) || [])[1] || '';
          const filename = (/\bfilename="([^"]*)"/.exec(cd) || [])[1];
          part = { name, isFile: filename !== undefined && !file, chunks: [] };
          if (part.isFile) {
            file = { field: name, filename, contentType: headers['content-type'] || 'application/octet-stream', bytes: 0, path: tmpPath };
            out = fs.createWriteStream(tmpPath);
            outDone = new Promise((ok, ko) => { out.on('finish', ok); out.on('error', ko); });
          }
        }
        if (state === 'done') return;
      }
    };
    req.on('data', (c) => {
      if (failed) return;
      total += c.length;
      if (total > MAX_UPLOAD) return fail(Object.assign(new Error(`File size too large. Maximum is ${MAX_UPLOAD} bytes.`), { status: 413 }));
      buf = buf.length ? Buffer.concat([buf, c]) : c;
      try { pump(); } catch (e) { fail(e); }
    });
    req.on('end', () => { if (failed) return; if (state !== 'done') return fail(new Error('Malformed multipart body')); outDone.then(() => resolve({ fields, file }), fail); });
    req.on('error', fail);
  });
}

const cldErr = (res, status, message) => send(res, status, { error: { message } });
async function handleUpload(req, res, cloud, kind) {
  const ct = req.headers['content-type'] || '';
  const bm = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(ct);
  if (!/^multipart\/form-data/i.test(ct) || !bm) return cldErr(res, 400, 'Upload requires multipart/form-data');
  fs.mkdirSync(path.join(UPLOAD_DIR, '.tmp'), { recursive: true });
  const tmp = path.join(UPLOAD_DIR, '.tmp', crypto.randomBytes(12).toString('hex'));
  let parsed;
  try { parsed = await multipart(req, bm[1] || bm[2], tmp); } catch (e) { fs.rm(tmp, { force: true }, () => {}); return cldErr(res, e.status || 400, e.message); }
  const { fields, file } = parsed;
  const drop = () => fs.rm(tmp, { force: true }, () => {});
  if (!fields.upload_preset) { drop(); return cldErr(res, 400, 'Upload preset must be specified when using unsigned upload'); }
  if (!file) { drop(); return cldErr(res, 400, 'Missing required parameter - file'); }
  let mime = file.contentType.split(';')[0].trim().toLowerCase();
  let ext = ((/\.([A-Za-z0-9]{1,8})$/.exec(file.filename || '') || [])[1] || '').toLowerCase();
  if (mime === 'application/octet-stream' && EXT_MIME[ext]) mime = EXT_MIME[ext];
  if (!ext) ext = MIME_EXT[mime] || 'bin';
  const rt = kind !== 'auto' ? kind : mime.startsWith('image/') ? 'image' : (mime.startsWith('video/') || mime.startsWith('audio/')) ? 'video' : 'raw';
  const folder = String(fields.folder || '').split('/').filter((s) => s && s !== '.' && s !== '..').map((s) => s.replace(/[^\w\-.@]/g, '_')).join('/');
  const name = crypto.randomBytes(10).toString('hex');
  const version = now();
  const rel = (folder ? folder + '/' : '') + name + '.' + ext;
  const dest = path.join(UPLOAD_DIR, cloud, rt, rel);
  fs.mkdirSync(path.dirname(dest), { recursive: true });
  fs.renameSync(tmp, dest);
  fs.writeFileSync(dest + '.meta.json', JSON.stringify({ content_type: mime, bytes: file.bytes, original_filename: file.filename, version }));
  const url = `${PUBLIC_URL}/cloudinary/${cloud}/${rt}/upload/v${version}/${rel}`;
  return send(res, 200, {
    asset_id: crypto.randomBytes(16).toString('hex'), public_id: (folder ? folder + '/' : '') + name + (rt === 'raw' ? '.' + ext : ''),
    version, version_id: crypto.randomBytes(16).toString('hex'), signature: crypto.randomBytes(20).toString('hex'),
    resource_type: rt, format: ext, created_at: new Date(version * 1000).toISOString(), tags: [], bytes: file.bytes,
    type: 'upload', etag: crypto.randomBytes(16).toString('hex'), placeholder: false, url, secure_url: url, folder,
    original_filename: (file.filename || name).replace(/\.[^.]*$/, ''), asset_folder: folder,
  });
}
function serveUpload(req, res, cloud, rt, rest) {
  let segs = rest.split('/').filter(Boolean).map(decodePart);
  const vi = segs.findIndex((s) => /^v\d+$/.test(s));
  if (vi >= 0) segs = segs.slice(vi + 1);
  else while (segs.length > 1 && /^[a-z]{1,3}_[^.]*$/.test(segs[0]) && /^([a-z]{1,3}_[^,]*)(,[a-z]{1,3}_[^,]*)*$/.test(segs[0])) segs.shift();
  if (!segs.length || segs.some((s) => s === '..' || s === '.')) return send(res, 404, { error: { message: 'Resource not found' } });
  const file = path.join(UPLOAD_DIR, cloud, rt, ...segs);
  let meta, st;
  try { st = fs.statSync(file); meta = JSON.parse(fs.readFileSync(file + '.meta.json', 'utf8')); } catch { return send(res, 404, { error: { message: 'Resource not found' } }); }
  const type = meta.content_type || 'application/octet-stream';
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  let start = 0, end = st.size - 1, status = 200;
  const h = { 'Content-Type': type, 'Accept-Ranges': 'bytes', 'Cache-Control': 'public, max-age=31536000' };
  if (range && st.size > 0) {
    if (range[1] === '') { start = Math.max(0, st.size - Number(range[2])); } else { start = Number(range[1]); if (range[2] !== '') end = Math.min(end, Number(range[2])); }
    if (start > end || start >= st.size) { res.writeHead(416, { 'Content-Range': `bytes */${st.size}` }); return res.end(); }
    status = 206; h['Content-Range'] = `bytes ${start}-${end}/${st.size}`;
  }
  h['Content-Length'] = st.size ? end - start + 1 : 0;
  res.writeHead(status, h);
  if (req.method === 'HEAD' || st.size === 0) return res.end();
  fs.createReadStream(file, { start, end }).pipe(res);
}

// ---------- realtime (Phoenix v1 JSON frames) ----------
const sockets = new Set();
let nextSubId = 1;
function frame(ws, topic, event, payload, ref = null, joinRef) {
  if (ws.readyState !== 1) return;
  const m = { topic, event, payload, ref };
  if (joinRef !== undefined) m.join_ref = joinRef;
  ws.send(JSON.stringify(m));
}
function tokenIdentity(tok) {
  if (!tok || tok === ANON_KEY) return { role: 'anon', claims: { role: 'anon' } };
  if (tok === SERVICE_ROLE_KEY) return { role: 'service_role', claims: { role: 'service_role' } };
  const claims = verifyJwt(tok);
  return { role: claims.role === 'authenticated' || claims.role === 'service_role' ? claims.role : 'anon', claims };
}
function parseRtFilter(f) {
  if (!f) return null;
  const m = /^([\w]+)=(eq|neq|lt|lte|gt|gte|in)\.(.*)$/s.exec(f);
  if (!m) throw new Error(`invalid filter: ${f}`);
  const vals = m[2] === 'in' ? splitTop(m[3].replace(/^\((.*)\)$/s, '$1')).map(unquote) : [m[3]];
  return { col: m[1], op: m[2], vals };
}
function rtMatch(flt, rec) {
  if (!flt) return true;
  if (!rec || !(flt.col in rec)) return false;
  const v = rec[flt.col];
  const s = v === null ? 'null' : typeof v === 'object' ? JSON.stringify(v) : String(v);
  const x = flt.vals[0];
  const num = !isNaN(Number(s)) && !isNaN(Number(x)) && s !== '' && x !== '';
  const cmp = num ? Number(s) - Number(x) : (s < x ? -1 : s > x ? 1 : 0);
  switch (flt.op) {
    case 'eq': return s === x; case 'neq': return s !== x; case 'in': return flt.vals.includes(s);
    case 'lt': return cmp < 0; case 'lte': return cmp <= 0; case 'gt': return cmp > 0; case 'gte': return cmp >= 0;
  }
  return false;
}

function onSocket(ws) {
  ws.channels = new Map(); // topic -> {joinRef, ident, broadcast:{self,ack}, subs:[{id,event,schema,table,filter,flt}]}
  sockets.add(ws);
  ws.on('close', () => sockets.delete(ws));
  ws.on('message', (data) => {
    let msg;
    try { msg = JSON.parse(data.toString()); } catch { return; }
    const { topic, event, payload = {}, ref = null } = msg;
    const joinRef = msg.join_ref;
    const reply = (status, response = {}) => frame(ws, topic, 'phx_reply', { status, response }, ref, joinRef);
    if (topic === 'phoenix' && event === 'heartbeat') return reply('ok');
    if (event === 'phx_join') {
      let ident;
      try { ident = tokenIdentity(payload.access_token); } catch (e) {
        return reply('error', { reason: e.message === 'expired' ? 'Token has expired' : 'Invalid token' });
      }
      const cfg = payload.config || {};
      const subs = [];
      try {
        for (const pc of cfg.postgres_changes || []) {
          subs.push({ id: nextSubId++, event: pc.event || '*', schema: pc.schema || 'public', table: pc.table || '*', filter: pc.filter || undefined, flt: parseRtFilter(pc.filter) });
        }
      } catch (e) { return reply('error', { reason: e.message }); }
      ws.channels.set(topic, { joinRef, ident, broadcast: { self: !!(cfg.broadcast && cfg.broadcast.self), ack: !!(cfg.broadcast && cfg.broadcast.ack) }, subs });
      reply('ok', { postgres_changes: subs.map((s) => { const o = { id: s.id, event: s.event, schema: s.schema, table: s.table }; if (s.filter) o.filter = s.filter; return o; }) });
      if (subs.length) frame(ws, topic, 'system', { channel: topic.replace(/^realtime:/, ''), extension: 'postgres_changes', message: 'Subscribed to PostgreSQL', status: 'ok' }, null, joinRef);
      frame(ws, topic, 'presence_state', {}, null, joinRef);
      return;
    }
    const ch = ws.channels.get(topic);
    if (event === 'phx_leave') { ws.channels.delete(topic); reply('ok'); return frame(ws, topic, 'phx_close', {}, ref, joinRef); }
    if (!ch) return reply('error', { reason: 'unmatched topic' });
    if (event === 'access_token') {
      try { ch.ident = tokenIdentity(payload.access_token); } catch (e) { /* keep the old identity */ }
      return;
    }
    if (event === 'broadcast') {
      for (const other of sockets) {
        if (other === ws && !ch.broadcast.self) continue;
        const oc = other.channels.get(topic);
        if (oc) frame(other, topic, 'broadcast', payload, null, oc.joinRef);
      }
      if (ch.broadcast.ack) reply('ok');
      return;
    }
    if (event === 'presence') return reply('ok');
    reply('ok');
  });
}

// Row visibility for a subscriber: the row must be readable under its role (RLS), as in Supabase.
async function visible(ident, rel, record) {
  if (ident.role === 'service_role' || !rel.pk.length || rel.kind !== 'r' && rel.kind !== 'p') return true;
  const sql = new Sql();
  const where = rel.pk.map((k) => `${q(k)} = ${sql.p(record[k] === null || typeof record[k] !== 'object' ? record[k] : JSON.stringify(record[k]))}`).join(' and ');
  try {
    return await inTx(ident, true, async (c) => (await c.query(`select exists(select 1 from public.${q(rel.name)} where ${where}) as ok`, sql.params)).rows[0].ok);
  } catch { return false; }
}
// A deleted row can't be re-read, so its old value is checked against the table's SELECT
// policies (and grant) evaluated as the subscriber.
async function visibleOld(ident, rel, record) {
  if (ident.role === 'service_role') return true;
  const info = (await pool.query(`select c.relrowsecurity as rls, has_table_privilege($2, c.oid, 'SELECT') as can,
      coalesce((select json_agg(json_build_object('q', p.qual, 'perm', p.permissive = 'PERMISSIVE')) from pg_policies p
        where p.schemaname = 'public' and p.tablename = $1 and p.cmd in ('ALL', 'SELECT')
          and ($2::name = any(p.roles) or 'public'::name = any(p.roles))), '[]') as pols
    from pg_class c where c.relnamespace = 'public'::regnamespace and c.relname = $1`, [rel.name, ident.role])).rows[0];
  if (!info || !info.can) return false;
  if (!info.rls) return true;
  const perm = info.pols.filter((p) => p.perm).map((p) => `(${p.q || 'true'})`);
  const restr = info.pols.filter((p) => !p.perm).map((p) => `(${p.q || 'true'})`);
  if (!perm.length) return false;
  const cond = `(${perm.join(' or ')})${restr.length ? ' and ' + restr.join(' and ') : ''}`;
  try {
    return await inTx(ident, true, async (c) => (await c.query(`select exists(select 1 from jsonb_populate_record(null::public.${q(rel.name)}, $1::jsonb) as ${q(rel.name)} where ${cond}) as ok`, [JSON.stringify(record)])).rows[0].ok);
  } catch { return false; }
}
async function dispatchChange(id) {
  const r = (await pool.query('delete from realtime.changes where id = $1 returning *', [id])).rows[0];
  if (!r) return;
  let rel = (await catalog()).rels.get(r.table_name);
  if (!rel) rel = await findRel(r.table_name);
  const data = {
    schema: r.schema_name, table: r.table_name, commit_timestamp: new Date(r.commit_timestamp).toISOString(),
    eventType: r.type, type: r.type, columns: rel ? rel.cols.map((c) => ({ name: c.name, type: c.typname })) : [], errors: null,
  };
  if (r.type !== 'DELETE') data.record = r.record;
  if (r.type !== 'INSERT') data.old_record = r.old_record;
  const rec = r.type === 'DELETE' ? r.old_record : r.record;
  const seen = new Map(); // one RLS check per caller identity
  const canSee = (ident) => {
    const k = ident.role + ':' + (ident.claims.sub || '');
    if (!seen.has(k)) seen.set(k, r.type === 'DELETE' ? visibleOld(ident, rel, rec) : visible(ident, rel, rec));
    return seen.get(k);
  };
  for (const ws of sockets) {
    for (const [topic, ch] of ws.channels) {
      const ids = ch.subs.filter((s) => (s.schema === r.schema_name || s.schema === '*') && (s.table === r.table_name || s.table === '*')
        && (s.event === '*' || s.event === r.type) && rtMatch(s.flt, rec)).map((s) => s.id);
      if (!ids.length) continue;
      if (rel && !(await canSee(ch.ident))) continue;
      frame(ws, topic, 'postgres_changes', { ids, data }, null, ch.joinRef);
    }
  }
}
let changeQueue = Promise.resolve();
async function listen() {
  const c = new Client({ connectionString: DATABASE_URL });
  let retried = false;
  const retry = () => { if (!retried) { retried = true; c.end().catch(() => {}); setTimeout(() => listen().catch(() => {}), 1000); } };
  c.on('error', (e) => { console.error('listen:', e.message); retry(); });
  c.on('end', retry);
  c.on('notification', (n) => {
    if (n.channel === 'velrotra_ddl') return reloadCatalogSoon();
    if (n.channel !== 'velrotra_realtime') return;
    changeQueue = changeQueue.then(() => dispatchChange(n.payload)).catch((e) => console.error('realtime:', e.message));
  });
  try { await c.connect(); } catch (e) { retry(); throw e; }
  await c.query('listen velrotra_realtime');
  await c.query('listen velrotra_ddl');
  if (cat) reloadCatalogSoon(); // DDL may have happened while disconnected
  // changes made while nobody listened
  const old = (await pool.query('select id from realtime.changes order by id')).rows;
  for (const o of old) changeQueue = changeQueue.then(() => dispatchChange(o.id)).catch(() => {});
}

// ---------- router ----------
async function route(req, res) {
  const pathname = req.url.split('?')[0];
  const query = parseQuery(req.url);
  let m;
  if (req.method === 'OPTIONS') return send(res, 204, null, { 'Access-Control-Allow-Methods': 'GET,POST,PATCH,PUT,DELETE,OPTIONS', 'Access-Control-Allow-Headers': '*' });
  if (pathname === '/_stub/health' || pathname === '/') return send(res, 200, { ok: true, service: 'velrotra supabase stand-in' });
  if (pathname === '/_stub/mail' && req.method === 'GET') {
    const email = (query.find(([k]) => k === 'email') || [])[1];
    const r = await pool.query(`select recipient as "to", subject, body as text, token, created_at from auth.mail_outbox
      where $1::text is null or lower(recipient) = lower($1) order by id desc limit 200`, [email || null]);
    return send(res, 200, r.rows);
  }
  if ((m = /^\/cloudinary\/v1_1\/([\w\-]+)\/(auto|image|video|raw)\/upload\/?$/.exec(pathname)) && req.method === 'POST') return handleUpload(req, res, m[1], m[2]);
  if ((m = /^\/cloudinary\/([\w\-]+)\/(image|video|raw)\/upload\/(.+)$/.exec(pathname)) && (req.method === 'GET' || req.method === 'HEAD')) return serveUpload(req, res, m[1], m[2], m[3]);
  if ((m = /^\/(auth|rest|functions)\/v1\/?(.*)$/.exec(pathname))) {
    const k = apiKeyOk(req, query);
    if (k !== true) return send(res, 401, k === 'missing'
      ? { message: 'No API key found in request', hint: 'No `apikey` request header or url param was found.' }
      : { message: 'Invalid API key', hint: 'Double check your Supabase `anon` or `service_role` API key.' });
    const sub = m[2].replace(/\/+$/, '');
    if (m[1] === 'auth') return handleAuth(req, res, sub, query);
    if (m[1] === 'functions') return handleFunction(req, res, sub);
    let ident = { role: 'anon' };
    try {
      ident = identify(req);
      const parts = sub.split('/');
      if (parts[0] === 'rpc' && parts.length === 2) return await handleRpc(req, res, decodePart(parts[1]), query, ident);
      if (parts.length === 1 && parts[0]) return await handleTable(req, res, decodePart(parts[0]), query, ident);
      throw new ApiError(404, 'PGRST125', `Invalid path specified in request URL`);
    } catch (e) {
      if (e instanceof ApiError && e.code === 'PGRST301') return send(res, 401, { code: e.code, details: null, hint: null, message: e.message }, { 'WWW-Authenticate': `Bearer error="invalid_token", error_description="${e.message}"` });
      return sendError(res, e, ident.role !== 'anon');
    }
  }
  return send(res, 404, { message: 'no route matched with those values' });
}

const server = http.createServer((req, res) => {
  route(req, res).catch((e) => { if (!res.headersSent) sendError(res, e, false); else res.destroy(); });
});
const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const pathname = req.url.split('?')[0].replace(/\/+$/, '');
  if (pathname !== '/realtime/v1/websocket' || apiKeyOk(req, parseQuery(req.url)) !== true) {
    socket.end('HTTP/1.1 401 Unauthorized\r\nConnection: close\r\nContent-Length: 0\r\n\r\n');
    return;
  }
  wss.handleUpgrade(req, socket, head, (ws) => onSocket(ws));
});

async function main() {
  await loadCatalog();
  await listen();
  setInterval(() => pool.query(`delete from realtime.changes where commit_timestamp < now() - interval '10 minutes'`).catch(() => {}), 60000).unref();
  server.listen(PORT, HOST, () => console.log(`supabase stand-in listening on http://${HOST}:${PORT} (db ${DATABASE_URL.replace(/:[^:@/]*@/, ':***@')})`));
}
main().catch((e) => { console.error('startup failed:', e); process.exit(1); });
process.on('SIGTERM', () => { server.close(); process.exit(0); });
