-- Velrotra database schema (PostgreSQL 15). Ships with the app's main code.
-- It is loaded into a fresh database by stubs/backend.sh, behind the local stand-in for the
-- Supabase backend (stubs/supabase/server.js). It follows Supabase's conventions: roles anon /
-- authenticated / service_role, schema auth with auth.uid(), and RLS on every public table.
--
-- Conventions for the parts appended per area (each under a "-- == <area> ==" header):
--  * Tables live in schema public. Like Supabase, anon/authenticated/service_role get table
--    privileges by default (see "alter default privileges" below); protection comes from RLS:
--    every new table must "enable row level security" and declare its policies.
--  * Every table created in schema public gets the realtime change trigger automatically
--    (event trigger realtime_watch_new_tables); realtime.watch('public.x') attaches it by hand.
--  * RPCs are SQL functions in schema public, called by named arguments (p_x => ...).
--    Caller id: auth.uid(). Errors the app matches on: raise exception 'RATE_LIMIT: ...',
--    unique violations (23505), permission errors (42501).

set client_min_messages = warning;
create extension if not exists pgcrypto;

-- == roles ==
do $$
begin
  if not exists (select 1 from pg_roles where rolname = 'anon') then
    create role anon nologin noinherit;
  end if;
  if not exists (select 1 from pg_roles where rolname = 'authenticated') then
    create role authenticated nologin noinherit;
  end if;
  if not exists (select 1 from pg_roles where rolname = 'service_role') then
    create role service_role nologin noinherit bypassrls;
  end if;
end $$;

grant usage on schema public to anon, authenticated, service_role;
alter default privileges in schema public grant all on tables to anon, authenticated, service_role;
alter default privileges in schema public grant all on sequences to anon, authenticated, service_role;
alter default privileges in schema public grant execute on functions to anon, authenticated, service_role;

-- == auth ==
create schema if not exists auth;
grant usage on schema auth to anon, authenticated, service_role;

create table if not exists auth.users (
  id                  uuid primary key default gen_random_uuid(),
  email               text,
  encrypted_password  text,
  raw_user_meta_data  jsonb not null default '{}'::jsonb,
  raw_app_meta_data   jsonb not null default '{"provider":"email","providers":["email"]}'::jsonb,
  email_confirmed_at  timestamptz,
  last_sign_in_at     timestamptz,
  banned_until        timestamptz,
  created_at          timestamptz not null default now(),
  updated_at          timestamptz not null default now()
);
create unique index if not exists users_email_lower_key on auth.users (lower(email));

create table if not exists auth.refresh_tokens (
  id          bigserial primary key,
  token       text not null unique,
  user_id     uuid not null references auth.users (id) on delete cascade,
  session_id  uuid not null,
  parent      text,
  revoked     boolean not null default false,
  created_at  timestamptz not null default now(),
  updated_at  timestamptz not null default now()
);

-- One-time tokens: 'recovery' (6-digit code mailed by /recover; token_hash = sha224(email||code))
-- and 'magiclink' (token_hash handed out by the chatify-link function).
create table if not exists auth.one_time_tokens (
  id          bigserial primary key,
  user_id     uuid not null references auth.users (id) on delete cascade,
  token_type  text not null check (token_type in ('recovery', 'magiclink')),
  token_hash  text not null,
  relates_to  text,
  created_at  timestamptz not null default now(),
  expires_at  timestamptz not null
);
create index if not exists one_time_tokens_hash_idx on auth.one_time_tokens (token_hash);

-- Mails the stand-in "sent" (read back through GET /_stub/mail?email=...).
create table if not exists auth.mail_outbox (
  id          bigserial primary key,
  recipient   text not null,
  subject     text not null,
  body        text not null,
  token       text,
  created_at  timestamptz not null default now()
);

create or replace function auth.uid() returns uuid language sql stable as $$
  select nullif(coalesce(current_setting('request.jwt.claim.sub', true),
                         current_setting('request.jwt.claims', true)::jsonb ->> 'sub'), '')::uuid
$$;
create or replace function auth.role() returns text language sql stable as $$
  select nullif(coalesce(current_setting('request.jwt.claim.role', true),
                         current_setting('request.jwt.claims', true)::jsonb ->> 'role'), '')
$$;
create or replace function auth.jwt() returns jsonb language sql stable as $$
  select coalesce(nullif(current_setting('request.jwt.claims', true), ''), '{}')::jsonb
$$;
create or replace function auth.email() returns text language sql stable as $$
  select auth.jwt() ->> 'email'
$$;
grant execute on function auth.uid(), auth.role(), auth.jwt(), auth.email()
  to anon, authenticated, service_role;

-- == realtime ==
-- Each row change in a watched table is written to realtime.changes and its id is sent with
-- pg_notify('velrotra_realtime', id); the server reads (and deletes) the row, so records of any
-- size arrive whole (NOTIFY itself is capped at 8000 bytes).
create schema if not exists realtime;

create table if not exists realtime.changes (
  id                bigserial primary key,
  schema_name       text not null,
  table_name        text not null,
  type              text not null,
  record            jsonb,
  old_record        jsonb,
  commit_timestamp  timestamptz not null default now()
);

create or replace function realtime.capture_change() returns trigger
language plpgsql security definer set search_path = pg_catalog, public as $$
declare cid bigint;
begin
  insert into realtime.changes (schema_name, table_name, type, record, old_record)
  values (tg_table_schema, tg_table_name, tg_op,
          case when tg_op <> 'DELETE' then to_jsonb(new) end,
          case when tg_op <> 'INSERT' then to_jsonb(old) end)
  returning id into cid;
  perform pg_notify('velrotra_realtime', cid::text);
  return null;
end $$;

create or replace function realtime.watch(tbl regclass) returns void language plpgsql as $$
begin
  if exists (select 1 from pg_trigger where tgrelid = tbl and tgname = 'zz_realtime_change') then
    return;
  end if;
  execute format('create trigger zz_realtime_change after insert or update or delete on %s '
                 'for each row execute function realtime.capture_change()', tbl);
end $$;

create or replace function realtime.watch_new_tables() returns event_trigger language plpgsql as $$
declare r record;
begin
  for r in select * from pg_event_trigger_ddl_commands()
           where command_tag = 'CREATE TABLE' and object_type = 'table' and schema_name = 'public'
  loop
    perform realtime.watch(r.objid::regclass);
  end loop;
end $$;

-- Any DDL tells the stand-in server to reload its catalog (tables, columns, keys, functions).
create or replace function realtime.notify_ddl() returns event_trigger language plpgsql as $$
begin
  perform pg_notify('velrotra_ddl', tg_tag);
end $$;

drop event trigger if exists realtime_notify_ddl;
create event trigger realtime_notify_ddl on ddl_command_end execute function realtime.notify_ddl();
drop event trigger if exists realtime_notify_drop;
create event trigger realtime_notify_drop on sql_drop execute function realtime.notify_ddl();

drop event trigger if exists realtime_watch_new_tables;
create event trigger realtime_watch_new_tables on ddl_command_end
  when tag in ('CREATE TABLE') execute function realtime.watch_new_tables();

-- == accounts ==
create table if not exists public.schools (
  id          bigserial primary key,
  name        text not null unique,
  country     text,
  city        text,
  created_at  timestamptz not null default now()
);
alter table public.schools enable row level security;
revoke all on public.schools from anon, authenticated;
grant select on public.schools to anon, authenticated;
grant insert (name, country, city) on public.schools to authenticated;
drop policy if exists "schools: anyone reads" on public.schools;
create policy "schools: anyone reads" on public.schools for select to anon, authenticated using (true);
drop policy if exists "schools: members add" on public.schools;
create policy "schools: members add" on public.schools for insert to authenticated with check (true);

create table if not exists public.users (
  id                  uuid primary key references auth.users (id) on delete cascade,
  email               text,
  name                text,
  username            text unique,
  initials            text,
  bio                 text,
  avatar_url          text,
  cover_url           text,
  cover_photo         text,
  banner_url          text,
  avatar_scale        double precision,
  avatar_pos_x        double precision,
  avatar_pos_y        double precision,
  school              text,
  school_id           bigint references public.schools (id) on delete set null,
  class               text,
  department          text,
  school_type         text,
  country             text,
  preferred_currency  text,
  date_of_birth       date,
  gender              text,
  referred_by         text,
  referral_code       text unique,
  last_seen           timestamptz,
  created_at          timestamptz not null default now(),
  updated_at          timestamptz not null default now(),
  disabled            boolean not null default false,
  banned              boolean not null default false,
  is_admin            boolean not null default false,
  role                text not null default 'user',
  is_system_account   boolean not null default false,
  is_test_account     boolean not null default false,
  creator_mode        boolean not null default false,
  verified            boolean not null default false,
  subscriber          boolean not null default false,
  posting_restricted  boolean not null default false,
  allow_profile_view  boolean not null default true,
  show_contact        boolean not null default false,
  followers_count     integer not null default 0,
  posts_count         integer not null default 0,
  total_likes_count   integer not null default 0,
  streak_count        integer not null default 0,
  unlocked_rewards    text[] not null default '{}'
);

-- Fills email (from auth.users), initials and a referral code when the insert leaves them out.
create or replace function public.users_fill_defaults() returns trigger
language plpgsql security definer set search_path = public, pg_temp as $$
begin
  if new.email is null then
    select a.email into new.email from auth.users a where a.id = new.id;
  end if;
  if new.initials is null and new.name is not null then
    new.initials := upper(left(new.name, 1) || coalesce(left(split_part(new.name, ' ', 2), 1), ''));
  end if;
  if new.referral_code is null then
    new.referral_code := upper(substr(replace(gen_random_uuid()::text, '-', ''), 1, 8));
  end if;
  if tg_op = 'UPDATE' then new.updated_at := now(); end if;
  return new;
end $$;
drop trigger if exists users_fill_defaults on public.users;
create trigger users_fill_defaults before insert or update on public.users
  for each row execute function public.users_fill_defaults();

alter table public.users enable row level security;
revoke all on public.users from anon, authenticated;
grant select on public.users to authenticated;
grant insert (id, email, name, username, initials, bio, avatar_url, cover_url, avatar_scale,
              avatar_pos_x, avatar_pos_y, school, school_id, class, department, school_type,
              country, preferred_currency, date_of_birth, gender, referred_by, last_seen,
              allow_profile_view, show_contact)
  on public.users to authenticated;
grant update (name, username, initials, bio, avatar_url, cover_url, avatar_scale, avatar_pos_x,
              avatar_pos_y, school, school_id, class, department, school_type, country,
              preferred_currency, date_of_birth, gender, last_seen, allow_profile_view,
              show_contact)
  on public.users to authenticated;
drop policy if exists "users: members read" on public.users;
create policy "users: members read" on public.users for select to authenticated using (true);
drop policy if exists "users: insert own row" on public.users;
create policy "users: insert own row" on public.users for insert to authenticated
  with check (id = auth.uid());
drop policy if exists "users: update own row" on public.users;
create policy "users: update own row" on public.users for update to authenticated
  using (id = auth.uid()) with check (id = auth.uid());

-- Public face of a member (ChatRepository). Runs with its owner's rights, so it shows only
-- these columns, and leaves out banned members.
create or replace view public.public_profiles as
  select id, name, initials, avatar_url, last_seen, school
  from public.users where not banned;
revoke all on public.public_profiles from anon, authenticated;
grant select on public.public_profiles to authenticated;

-- The caller's own users row, with email / disabled / referral_code (OwnProfileRepository).
create or replace function public.get_my_user_row() returns setof jsonb
language sql stable security definer set search_path = public, pg_temp as $$
  select to_jsonb(u) || jsonb_build_object('email', coalesce(u.email, a.email))
  from public.users u join auth.users a on a.id = u.id
  where u.id = auth.uid()
$$;
revoke execute on function public.get_my_user_row() from public, anon;
grant execute on function public.get_my_user_row() to authenticated, service_role;

-- (the event trigger already attached the change trigger; these are no-ops kept as a reminder)
do $$ begin perform realtime.watch('public.users'); perform realtime.watch('public.schools'); end $$;
