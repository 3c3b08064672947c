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

-- Fills email (from auth.users), initials, a referral code and the school id when the insert leaves
-- them out.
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
  -- A school named at sign-up joins (or starts) its schools row, as changing school does.
  if tg_op = 'INSERT' and new.school_id is null and coalesce(nullif(trim(new.school), ''), 'Not set') <> 'Not set' then
    insert into schools (name) values (trim(new.school)) on conflict (name) do nothing;
    select s.id into new.school_id from schools s where s.name = trim(new.school);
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

-- == posts ==
-- Helpers shared by every area below.
-- The caller's id, or 42501 when the request carries no user.
create or replace function public.require_uid() returns uuid language plpgsql stable as $$
declare v uuid := auth.uid();
begin
  if v is null then raise exception using errcode = '42501', message = 'Sign in required'; end if;
  return v;
end $$;
-- RPCs that take the caller's own id (p_user_id, p_host_id, ...) refuse any other id.
create or replace function public.require_self(p_user uuid) returns uuid language plpgsql stable as $$
begin
  if p_user is distinct from public.require_uid() then
    raise exception using errcode = '42501', message = 'Not allowed for another user';
  end if;
  return p_user;
end $$;
-- Escapes % _ \ so user text is matched literally inside an ilike pattern.
create or replace function public.like_escape(s text) returns text language sql immutable as $$
  select replace(replace(replace(coalesce(s, ''), '\', '\\'), '%', '\%'), '_', '\_')
$$;
-- A member's name for titles and system messages.
create or replace function public.display_name(p_user uuid) returns text
language sql stable security definer set search_path = public as $$
  select coalesce((select nullif(trim(name), '') from public.users where id = p_user), 'Someone')
$$;

-- Feed posts (PostsRepository, ProfileRepository). Counters are kept by the server.
create table if not exists public.posts (
  id             bigint generated by default as identity primary key,
  user_id        uuid not null references public.users (id) on delete cascade,
  school_id      bigint references public.schools (id) on delete set null,
  content        text not null default '',
  visibility     text not null default 'public' check (visibility in
                   ('public', 'school', 'chats_only', 'class_only', 'course_only', 'school_class_course', 'class_school')),
  type           text not null default 'normal' check (type in ('normal', 'timetable')),
  is_anonymous   boolean not null default false,
  is_hidden      boolean not null default false,
  comment_count  integer not null default 0,
  save_count     integer not null default 0,
  forward_count  integer not null default 0,
  repost_count   integer not null default 0,
  view_count     integer not null default 0,
  created_at     timestamptz not null default now()
);
create index if not exists posts_created_idx on public.posts (created_at desc);
create index if not exists posts_user_idx on public.posts (user_id, created_at desc);
alter table public.posts enable row level security;
revoke all on public.posts from anon;
revoke insert, update on public.posts from authenticated;
grant insert (user_id, school_id, content, visibility, type, is_anonymous, comment_count) on public.posts to authenticated;
grant update (content, visibility, is_anonymous) on public.posts to authenticated;
drop policy if exists "posts: members read" on public.posts;
create policy "posts: members read" on public.posts for select to authenticated using (true);
-- A posting_restricted member is refused by row security (42501: "Posting has been temporarily disabled").
drop policy if exists "posts: author inserts unless restricted" on public.posts;
create policy "posts: author inserts unless restricted" on public.posts for insert to authenticated
  with check (user_id = auth.uid()
              and not exists (select 1 from public.users u where u.id = auth.uid() and u.posting_restricted));
drop policy if exists "posts: author updates" on public.posts;
create policy "posts: author updates" on public.posts for update to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
drop policy if exists "posts: author deletes" on public.posts;
create policy "posts: author deletes" on public.posts for delete to authenticated using (user_id = auth.uid());

-- New posts start with zero counters; more than 30 posts in 10 minutes is a RATE_LIMIT.
create or replace function public.posts_before_insert() returns trigger language plpgsql as $$
begin
  if current_user = 'authenticated' then
    new.comment_count := 0; new.save_count := 0; new.forward_count := 0; new.repost_count := 0;
    new.view_count := 0; new.is_hidden := false; new.created_at := now();
    if (select count(*) from public.posts p where p.user_id = new.user_id
        and p.created_at > now() - interval '10 minutes') >= 30 then
      raise exception 'RATE_LIMIT: You''re posting too fast. Please wait a few minutes and try again.';
    end if;
  end if;
  return new;
end $$;
drop trigger if exists posts_before_insert on public.posts;
create trigger posts_before_insert before insert on public.posts
  for each row execute function public.posts_before_insert();

-- Media of a post, in position order (post_media rows written by the post's author).
create table if not exists public.post_media (
  id          bigint generated by default as identity primary key,
  post_id     bigint not null references public.posts (id) on delete cascade,
  media_url   text not null,
  media_type  text not null default 'image',
  position    integer not null default 0,
  created_at  timestamptz not null default now()
);
create index if not exists post_media_post_idx on public.post_media (post_id, position);
-- Timetable rows of a "timetable" post.
create table if not exists public.timetables (
  id          bigint generated by default as identity primary key,
  post_id     bigint not null references public.posts (id) on delete cascade,
  day         text not null,
  subject     text not null,
  time        text,
  class       text,
  created_at  timestamptz not null default now()
);
create index if not exists timetables_post_idx on public.timetables (post_id);
alter table public.post_media enable row level security;
alter table public.timetables enable row level security;
revoke all on public.post_media, public.timetables from anon;
revoke update on public.post_media, public.timetables from authenticated;
drop policy if exists "post_media: members read" on public.post_media;
create policy "post_media: members read" on public.post_media for select to authenticated using (true);
drop policy if exists "post_media: post author writes" on public.post_media;
create policy "post_media: post author writes" on public.post_media for all to authenticated
  using (exists (select 1 from public.posts p where p.id = post_id and p.user_id = auth.uid()))
  with check (exists (select 1 from public.posts p where p.id = post_id and p.user_id = auth.uid()));
drop policy if exists "timetables: members read" on public.timetables;
create policy "timetables: members read" on public.timetables for select to authenticated using (true);
drop policy if exists "timetables: post author writes" on public.timetables;
create policy "timetables: post author writes" on public.timetables for all to authenticated
  using (exists (select 1 from public.posts p where p.id = post_id and p.user_id = auth.uid()))
  with check (exists (select 1 from public.posts p where p.id = post_id and p.user_id = auth.uid()));

-- Votes on timetable slots (ProfileRepository reads them).
create table if not exists public.timetable_votes (
  id           bigint generated by default as identity primary key,
  post_id      bigint not null references public.posts (id) on delete cascade,
  slot_number  integer not null,
  voter_id     uuid not null references public.users (id) on delete cascade,
  created_at   timestamptz not null default now(),
  unique (post_id, slot_number, voter_id)
);
alter table public.timetable_votes enable row level security;
revoke all on public.timetable_votes from anon;
revoke update on public.timetable_votes from authenticated;
drop policy if exists "timetable_votes: members read" on public.timetable_votes;
create policy "timetable_votes: members read" on public.timetable_votes for select to authenticated using (true);
drop policy if exists "timetable_votes: voter writes" on public.timetable_votes;
create policy "timetable_votes: voter writes" on public.timetable_votes for all to authenticated
  using (voter_id = auth.uid()) with check (voter_id = auth.uid());

-- Comments and replies on posts (parent_id = the thread's root comment).
create table if not exists public.comments (
  id                bigint generated by default as identity primary key,
  post_id           bigint not null references public.posts (id) on delete cascade,
  user_id           uuid not null references public.users (id) on delete cascade,
  parent_id         bigint references public.comments (id) on delete cascade,
  reply_to_user_id  uuid references public.users (id) on delete set null,
  content           text not null default '',
  image_url         text,
  created_at        timestamptz not null default now()
);
create index if not exists comments_post_idx on public.comments (post_id, created_at);
alter table public.comments enable row level security;
revoke all on public.comments from anon;
revoke update on public.comments from authenticated;
drop policy if exists "comments: members read" on public.comments;
create policy "comments: members read" on public.comments for select to authenticated using (true);
drop policy if exists "comments: author inserts" on public.comments;
create policy "comments: author inserts" on public.comments for insert to authenticated with check (user_id = auth.uid());
drop policy if exists "comments: author deletes" on public.comments;
create policy "comments: author deletes" on public.comments for delete to authenticated using (user_id = auth.uid());

-- Likes (one per member and post) and unique viewers (written by record_post_view).
create table if not exists public.post_likes (
  post_id     bigint not null references public.posts (id) on delete cascade,
  user_id     uuid not null references public.users (id) on delete cascade,
  created_at  timestamptz not null default now(),
  primary key (post_id, user_id)
);
create table if not exists public.post_views (
  post_id     bigint not null references public.posts (id) on delete cascade,
  user_id     uuid not null references public.users (id) on delete cascade,
  created_at  timestamptz not null default now(),
  primary key (post_id, user_id)
);
-- Who reposted a post (register_post_repost), so repost_count counts members once.
create table if not exists public.post_reposts (
  post_id     bigint not null references public.posts (id) on delete cascade,
  user_id     uuid not null references public.users (id) on delete cascade,
  created_at  timestamptz not null default now(),
  primary key (post_id, user_id)
);
alter table public.post_likes enable row level security;
alter table public.post_views enable row level security;
alter table public.post_reposts enable row level security;
revoke all on public.post_likes, public.post_views, public.post_reposts from anon;
revoke update on public.post_likes from authenticated;
revoke insert, update, delete on public.post_views, public.post_reposts from authenticated;
drop policy if exists "post_likes: members read" on public.post_likes;
create policy "post_likes: members read" on public.post_likes for select to authenticated using (true);
drop policy if exists "post_likes: own likes" on public.post_likes;
create policy "post_likes: own likes" on public.post_likes for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
drop policy if exists "post_views: members read" on public.post_views;
create policy "post_views: members read" on public.post_views for select to authenticated using (true);
drop policy if exists "post_reposts: members read" on public.post_reposts;
create policy "post_reposts: members read" on public.post_reposts for select to authenticated using (true);

-- Saved posts and videos (item_id is the post or video id as text).
create table if not exists public.saved_items (
  id          bigint generated by default as identity primary key,
  user_id     uuid not null references public.users (id) on delete cascade,
  item_type   text not null check (item_type in ('post', 'video')),
  item_id     text not null,
  created_at  timestamptz not null default now(),
  unique (user_id, item_type, item_id)
);
alter table public.saved_items enable row level security;
revoke all on public.saved_items from anon;
revoke update on public.saved_items from authenticated;
drop policy if exists "saved_items: owner only" on public.saved_items;
create policy "saved_items: owner only" on public.saved_items for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());

-- Reports of posts, videos, messages and members (two shapes: reported_id/message_id/report_type
-- from posts and chat, target_type/target_id/reported_user_id from videos).
create table if not exists public.reports (
  id                bigint generated by default as identity primary key,
  reporter_id       uuid not null references public.users (id) on delete cascade,
  reported_id       uuid references public.users (id) on delete set null,
  message_id        text,
  report_type       text,
  target_type       text,
  target_id         text,
  reported_user_id  uuid references public.users (id) on delete set null,
  reason            text not null default '',
  status            text not null default 'open',
  created_at        timestamptz not null default now()
);
alter table public.reports enable row level security;
revoke all on public.reports from anon;
revoke update, delete on public.reports from authenticated;
drop policy if exists "reports: reporter inserts and reads" on public.reports;
create policy "reports: reporter inserts and reads" on public.reports for all to authenticated
  using (reporter_id = auth.uid()) with check (reporter_id = auth.uid());

-- comment_count on the post, and the post_comment / comment_reply notifications.
create or replace function public.comments_after_change() returns trigger
language plpgsql security definer set search_path = public as $$
declare r public.comments; v_owner uuid;
begin
  if tg_op = 'DELETE' then r := old; else r := new; end if;
  update posts set comment_count = (select count(*) from comments c where c.post_id = r.post_id)
    where id = r.post_id returning user_id into v_owner;
  if tg_op = 'INSERT' then
    if r.parent_id is null then
      perform notify_user(v_owner, r.user_id, 'post_comment', display_name(r.user_id) || ' commented on your post',
                          left(r.content, 80), jsonb_build_object('ref_post_id', r.post_id, 'ref_comment_id', r.id));
    else
      perform notify_user(coalesce(r.reply_to_user_id, (select c.user_id from comments c where c.id = r.parent_id)),
                          r.user_id, 'comment_reply', display_name(r.user_id) || ' replied to your comment',
                          left(r.content, 80), jsonb_build_object('ref_post_id', r.post_id, 'ref_comment_id', r.id));
    end if;
  end if;
  return null;
end $$;
drop trigger if exists comments_after_change on public.comments;
create trigger comments_after_change after insert or delete on public.comments
  for each row execute function public.comments_after_change();

-- post_like notification to the author.
create or replace function public.post_likes_after_insert() returns trigger
language plpgsql security definer set search_path = public as $$
begin
  perform notify_user((select user_id from posts where id = new.post_id), new.user_id, 'post_like',
                      display_name(new.user_id) || ' liked your post',
                      left((select content from posts where id = new.post_id), 80), jsonb_build_object('ref_post_id', new.post_id));
  return null;
end $$;
drop trigger if exists post_likes_after_insert on public.post_likes;
create trigger post_likes_after_insert after insert on public.post_likes
  for each row execute function public.post_likes_after_insert();

-- save_count on posts and videos follows saved_items.
create or replace function public.saved_items_after_change() returns trigger
language plpgsql security definer set search_path = public as $$
declare r public.saved_items;
begin
  if tg_op = 'DELETE' then r := old; else r := new; end if;
  if r.item_id ~ '^\d{1,18}$' then
    if r.item_type = 'post' then
      update posts set save_count = (select count(*) from saved_items s where s.item_type = 'post' and s.item_id = r.item_id)
        where id = r.item_id::bigint;
    else
      update videos set save_count = (select count(*) from saved_items s where s.item_type = 'video' and s.item_id = r.item_id)
        where id = r.item_id::bigint;
    end if;
  end if;
  return null;
end $$;
drop trigger if exists saved_items_after_change on public.saved_items;
create trigger saved_items_after_change after insert or delete on public.saved_items
  for each row execute function public.saved_items_after_change();

-- rpc record_post_view(p_post_id): counts the caller once per post (not on their own posts) and
-- keeps view_count = unique viewers; a repeat view moves the viewer to the top of "Viewed".
create or replace function public.record_post_view(p_post_id bigint) returns void
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_owner uuid;
begin
  select user_id into v_owner from posts where id = p_post_id;
  if v_owner is null or v_owner = v_uid then return; end if;
  insert into post_views (post_id, user_id) values (p_post_id, v_uid)
    on conflict (post_id, user_id) do update set created_at = now();
  update posts set view_count = (select count(*) from post_views v where v.post_id = p_post_id) where id = p_post_id;
end $$;

-- rpc register_post_repost(p_post_id): the caller reposted this post; repost_count counts reposters
-- and the author gets a post_repost notification (once per reposter).
create or replace function public.register_post_repost(p_post_id bigint) returns void
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_owner uuid;
begin
  select user_id into v_owner from posts where id = p_post_id;
  if v_owner is null then raise exception using errcode = 'P0002', message = 'Post not found'; end if;
  insert into post_reposts (post_id, user_id) values (p_post_id, v_uid) on conflict do nothing;
  if found then
    update posts set repost_count = (select count(*) from post_reposts r where r.post_id = p_post_id) where id = p_post_id;
    perform notify_user(v_owner, v_uid, 'post_repost', display_name(v_uid) || ' reposted your post',
                        left((select content from posts where id = p_post_id), 80), jsonb_build_object('ref_post_id', p_post_id));
  end if;
end $$;

-- Mentions in comments, posts, videos and group messages (Mentions.kt, GroupRepository).
create table if not exists public.content_mentions (
  id            bigint generated by default as identity primary key,
  content_type  text not null,
  content_id    text not null,
  target_type   text not null,
  target_id     text not null,
  target_label  text,
  author_id     uuid references public.users (id) on delete cascade,
  post_id       bigint,
  video_id      bigint,
  group_id      uuid,
  created_at    timestamptz not null default now(),
  unique (content_type, content_id, target_type, target_id)
);
alter table public.content_mentions enable row level security;
revoke all on public.content_mentions from anon;
revoke insert, update, delete on public.content_mentions from authenticated;
drop policy if exists "content_mentions: members read" on public.content_mentions;
create policy "content_mentions: members read" on public.content_mentions for select to authenticated using (true);

-- rpc search_mentions(q, p_exclude_user_id, p_limit): @picker candidates - members by name or
-- username, then the caller's own school / class / course, "followers" for creators and
-- "everyone" for admins.
create or replace function public.search_mentions(q text, p_exclude_user_id uuid default null, p_limit integer default 8)
returns table (target_type text, target_id text, label text, sublabel text, avatar_url text)
language sql stable security definer set search_path = public as $$
  with me as (select * from public.users where id = auth.uid()),
       pat as (select '%' || public.like_escape(trim(coalesce(q, ''))) || '%' as p)
  select t.target_type, t.target_id, t.label, t.sublabel, t.avatar_url from (
    select 1 as rk, 'user' as target_type, u.id::text as target_id, coalesce(nullif(u.name, ''), 'Velrotra user') as label,
           coalesce('@' || nullif(u.username, ''), u.school) as sublabel, u.avatar_url
      from public.users u, pat, me
     where not u.banned and not u.disabled and not u.is_system_account and u.id is distinct from p_exclude_user_id
       and (u.name ilike pat.p or u.username ilike pat.p)
    union all
    select 2, 'school', s.id::text, s.name, 'Students from your school', null
      from public.schools s, pat, me where s.id = me.school_id and s.name ilike pat.p
    union all
    select 3, 'class', me.class, me.class, 'Your class', null from me, pat where coalesce(me.class, '') <> '' and me.class ilike pat.p
    union all
    select 3, 'department', me.department, me.department, 'Your course', null
      from me, pat where coalesce(me.department, '') <> '' and me.department ilike pat.p
    union all
    select 4, 'followers', me.id::text, 'followers', 'Your followers', null from me, pat where me.creator_mode and 'followers' ilike pat.p
    union all
    select 5, 'everyone', 'everyone', 'everyone', 'Everyone on Velrotra', null from me, pat where me.is_admin and 'everyone' ilike pat.p
  ) t order by t.rk, lower(t.label) limit greatest(1, least(coalesce(p_limit, 8), 50))
$$;

-- rpc dispatch_mentions_push(...): the author (the caller) records the mentions of one piece of
-- their content in content_mentions and sends a "mention" notification to each member a tag
-- reaches (user; group_all = active group members; school / class / course = the author's own;
-- followers = the author's followers; everyone = admins only). Group messages only reach members.
create or replace function public.dispatch_mentions_push(
  p_author_id uuid, p_content_type text, p_content_id text, p_post_id bigint, p_video_id bigint,
  p_mentions jsonb, p_title text, p_preview text, p_url text default '',
  p_group_id uuid default null, p_group_message_id bigint default null) returns jsonb
language plpgsql security definer set search_path = public as $$
declare
  v_uid uuid := require_self(p_author_id);
  v_me users;
  v_ok boolean;
  v_id bigint := case when p_content_id ~ '^\d{1,18}$' then p_content_id::bigint end;
  m jsonb; v_type text; v_target text; v_n integer := 0; v_k integer;
begin
  select * into v_me from users where id = v_uid;
  v_ok := case p_content_type
    when 'post' then exists (select 1 from posts where id = v_id and user_id = v_uid)
    when 'post_comment' then exists (select 1 from comments where id = v_id and user_id = v_uid)
    when 'video' then exists (select 1 from videos where id = v_id and user_id = v_uid)
    when 'video_comment' then exists (select 1 from video_comments where id = v_id and user_id = v_uid)
    when 'group_message' then exists (select 1 from group_messages where id = v_id and sender_id = v_uid and group_id = p_group_id)
    else false end;
  if not coalesce(v_ok, false) then
    raise exception using errcode = '42501', message = 'Mentions can only be sent for your own content';
  end if;
  for m in select * from jsonb_array_elements(coalesce(p_mentions, '[]'::jsonb)) loop
    v_type := m ->> 'target_type'; v_target := m ->> 'target_id';
    continue when v_type is null or v_target is null;
    insert into content_mentions (content_type, content_id, target_type, target_id, target_label, author_id, post_id, video_id, group_id)
    values (p_content_type, p_content_id, v_type, v_target, m ->> 'target_label', v_uid, p_post_id, p_video_id, p_group_id)
    on conflict do nothing;
    with rcpt as (
      select u.id from users u
       where not u.banned and not u.disabled and u.id <> v_uid and case v_type
         when 'user' then u.id::text = v_target
         when 'group_all' then v_target = p_group_id::text
         when 'school' then v_target = v_me.school_id::text and u.school_id = v_me.school_id
         when 'class' then u.school_id = v_me.school_id and u.class = v_me.class and coalesce(v_me.class, '') <> ''
         when 'course' then u.school_id = v_me.school_id and u.department = v_me.department and coalesce(v_me.department, '') <> ''
         when 'department' then u.school_id = v_me.school_id and u.department = v_me.department and coalesce(v_me.department, '') <> ''
         when 'followers' then exists (select 1 from creator_follows f where f.creator_id = v_uid and f.follower_id = u.id)
         when 'everyone' then v_me.is_admin
         else false end
         and (p_content_type <> 'group_message' or exists (select 1 from group_members gm
               where gm.group_id = p_group_id and gm.user_id = u.id and gm.status = 'active'))
       limit 5000)
    insert into notifications (user_id, type, title, preview, url, ref_user_id, ref_post_id, ref_video_id,
                               ref_comment_id, ref_video_comment_id, ref_group_id, ref_group_message_id)
    select r.id, 'mention', coalesce(p_title, display_name(v_uid) || ' mentioned you'), left(coalesce(p_preview, ''), 120),
           nullif(p_url, ''), v_uid, p_post_id, p_video_id,
           case when p_content_type = 'post_comment' then v_id end, case when p_content_type = 'video_comment' then v_id end,
           p_group_id, coalesce(p_group_message_id, case when p_content_type = 'group_message' then v_id end)
      from rcpt r;
    get diagnostics v_k = row_count;
    v_n := v_n + v_k;
  end loop;
  return jsonb_build_object('success', true, 'notified', v_n);
end $$;

-- == videos ==
-- Short videos (VideosRepository, OwnProfileRepository). Counters are kept by the server.
create table if not exists public.videos (
  id             bigint generated by default as identity primary key,
  user_id        uuid not null references public.users (id) on delete cascade,
  video_url      text not null,
  thumbnail_url  text,
  description    text,
  caption        text,
  like_count     integer not null default 0,
  comment_count  integer not null default 0,
  view_count     integer not null default 0,
  save_count     integer not null default 0,
  share_count    integer not null default 0,
  watch_score    double precision not null default 0,
  created_at     timestamptz not null default now()
);
create index if not exists videos_created_idx on public.videos (created_at desc);
create index if not exists videos_user_idx on public.videos (user_id, created_at desc);
alter table public.videos enable row level security;
revoke all on public.videos from anon;
revoke insert, update on public.videos from authenticated;
grant insert (user_id, video_url, thumbnail_url, description, caption, like_count, view_count) on public.videos to authenticated;
grant update (thumbnail_url, description, caption) on public.videos to authenticated;
drop policy if exists "videos: members read" on public.videos;
create policy "videos: members read" on public.videos for select to authenticated using (true);
drop policy if exists "videos: owner writes" on public.videos;
create policy "videos: owner writes" on public.videos for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create or replace function public.videos_before_insert() returns trigger language plpgsql as $$
begin
  if current_user = 'authenticated' then
    new.like_count := 0; new.comment_count := 0; new.view_count := 0; new.save_count := 0;
    new.share_count := 0; new.watch_score := 0; new.created_at := now();
  end if;
  return new;
end $$;
drop trigger if exists videos_before_insert on public.videos;
create trigger videos_before_insert before insert on public.videos
  for each row execute function public.videos_before_insert();

-- Likes (one per member and video).
create table if not exists public.video_likes (
  id          bigint generated by default as identity primary key,
  video_id    bigint not null references public.videos (id) on delete cascade,
  user_id     uuid not null references public.users (id) on delete cascade,
  created_at  timestamptz not null default now(),
  unique (video_id, user_id)
);
-- Threaded comments (parent_id = root comment); the video's owner may pin.
create table if not exists public.video_comments (
  id                bigint generated by default as identity primary key,
  video_id          bigint not null references public.videos (id) on delete cascade,
  user_id           uuid not null references public.users (id) on delete cascade,
  parent_id         bigint references public.video_comments (id) on delete cascade,
  reply_to_user_id  uuid references public.users (id) on delete set null,
  content           text not null default '',
  pinned            boolean not null default false,
  created_at        timestamptz not null default now()
);
create index if not exists video_comments_video_idx on public.video_comments (video_id, created_at);
-- One row per viewer and video: watch progress (written by log_video_watch_event / increment_video_views).
create table if not exists public.video_watches (
  id          bigint generated by default as identity primary key,
  video_id    bigint not null references public.videos (id) on delete cascade,
  user_id     uuid not null references public.users (id) on delete cascade,
  views       integer not null default 0,
  reached_50  boolean not null default false,
  reached_75  boolean not null default false,
  completed   boolean not null default false,
  replays     integer not null default 0,
  skipped     boolean not null default false,
  last_event  text,
  created_at  timestamptz not null default now(),
  updated_at  timestamptz not null default now(),
  unique (video_id, user_id)
);
alter table public.video_likes enable row level security;
alter table public.video_comments enable row level security;
alter table public.video_watches enable row level security;
revoke all on public.video_likes, public.video_comments, public.video_watches from anon;
revoke update on public.video_likes, public.video_comments from authenticated;
revoke insert, update, delete on public.video_watches from authenticated;
grant update (pinned) on public.video_comments to authenticated;
drop policy if exists "video_likes: members read" on public.video_likes;
create policy "video_likes: members read" on public.video_likes for select to authenticated using (true);
drop policy if exists "video_likes: own likes" on public.video_likes;
create policy "video_likes: own likes" on public.video_likes for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
drop policy if exists "video_comments: members read" on public.video_comments;
create policy "video_comments: members read" on public.video_comments for select to authenticated using (true);
drop policy if exists "video_comments: author inserts" on public.video_comments;
create policy "video_comments: author inserts" on public.video_comments for insert to authenticated
  with check (user_id = auth.uid());
drop policy if exists "video_comments: author or video owner deletes" on public.video_comments;
create policy "video_comments: author or video owner deletes" on public.video_comments for delete to authenticated
  using (user_id = auth.uid() or exists (select 1 from public.videos v where v.id = video_id and v.user_id = auth.uid()));
drop policy if exists "video_comments: video owner pins" on public.video_comments;
create policy "video_comments: video owner pins" on public.video_comments for update to authenticated
  using (exists (select 1 from public.videos v where v.id = video_id and v.user_id = auth.uid()));
drop policy if exists "video_watches: members read" on public.video_watches;
create policy "video_watches: members read" on public.video_watches for select to authenticated using (true);

-- like_count and the video_like notification.
create or replace function public.video_likes_after_change() returns trigger
language plpgsql security definer set search_path = public as $$
declare r public.video_likes; v_owner uuid;
begin
  if tg_op = 'DELETE' then r := old; else r := new; end if;
  update videos set like_count = (select count(*) from video_likes l where l.video_id = r.video_id)
    where id = r.video_id returning user_id into v_owner;
  if tg_op = 'INSERT' then
    perform notify_user(v_owner, r.user_id, 'video_like', display_name(r.user_id) || ' liked your video', '',
                        jsonb_build_object('ref_video_id', r.video_id));
  end if;
  return null;
end $$;
drop trigger if exists video_likes_after_change on public.video_likes;
create trigger video_likes_after_change after insert or delete on public.video_likes
  for each row execute function public.video_likes_after_change();

-- comment_count and the video_comment / video_comment_reply notifications.
create or replace function public.video_comments_after_change() returns trigger
language plpgsql security definer set search_path = public as $$
declare r public.video_comments; v_owner uuid;
begin
  if tg_op = 'DELETE' then r := old; else r := new; end if;
  update videos set comment_count = (select count(*) from video_comments c where c.video_id = r.video_id)
    where id = r.video_id returning user_id into v_owner;
  if tg_op = 'INSERT' then
    if r.parent_id is null then
      perform notify_user(v_owner, r.user_id, 'video_comment', display_name(r.user_id) || ' commented on your video',
                          left(r.content, 80), jsonb_build_object('ref_video_id', r.video_id, 'ref_video_comment_id', r.id));
    else
      perform notify_user(coalesce(r.reply_to_user_id, (select c.user_id from video_comments c where c.id = r.parent_id)),
                          r.user_id, 'video_comment_reply', display_name(r.user_id) || ' replied to your comment',
                          left(r.content, 80), jsonb_build_object('ref_video_id', r.video_id, 'ref_video_comment_id', r.id));
    end if;
  end if;
  return null;
end $$;
drop trigger if exists video_comments_after_change on public.video_comments;
create trigger video_comments_after_change after insert or delete on public.video_comments
  for each row execute function public.video_comments_after_change();

-- rpc log_video_watch_event(p_video_id, p_user_id, p_event): the caller's watch progress
-- (p50 | p75 | complete | replay | skip); watch_score = sum over viewers of
-- p50 1 + p75 1.5 + complete 3 + replays (max 5) - skip 1.
create or replace function public.log_video_watch_event(p_video_id bigint, p_user_id uuid, p_event text) returns void
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_self(p_user_id);
begin
  if p_event is null or p_event not in ('p50', 'p75', 'complete', 'replay', 'skip') then
    raise exception using errcode = '22023', message = 'Unknown watch event';
  end if;
  -- The video row is locked first, as increment_video_views does, so the two never deadlock.
  perform 1 from videos where id = p_video_id for update;
  if not found then return; end if;
  insert into video_watches as w (video_id, user_id, reached_50, reached_75, completed, replays, skipped, last_event)
  values (p_video_id, v_uid, p_event in ('p50', 'p75', 'complete', 'replay'), p_event in ('p75', 'complete', 'replay'),
          p_event in ('complete', 'replay'), (p_event = 'replay')::int, p_event = 'skip', p_event)
  on conflict (video_id, user_id) do update set
    reached_50 = w.reached_50 or excluded.reached_50, reached_75 = w.reached_75 or excluded.reached_75,
    completed = w.completed or excluded.completed, replays = w.replays + excluded.replays,
    skipped = case when p_event = 'skip' then true when excluded.completed then false else w.skipped end,
    last_event = p_event, updated_at = now();
  update videos set watch_score = (
    select coalesce(sum(w.reached_50::int * 1.0 + w.reached_75::int * 1.5 + w.completed::int * 3.0
                        + least(w.replays, 5) - w.skipped::int), 0)
      from video_watches w where w.video_id = p_video_id) where id = p_video_id;
end $$;

-- rpc increment_video_views(vid): one more view (the player calls it after 2 s of playback); the
-- caller is recorded among the video's viewers.
create or replace function public.increment_video_views(vid bigint) returns void
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid();
begin
  update videos set view_count = view_count + 1 where id = vid;
  if not found then return; end if;
  insert into video_watches as w (video_id, user_id, views) values (vid, v_uid, 1)
  on conflict (video_id, user_id) do update set views = w.views + 1, updated_at = now();
end $$;

-- rpc register_video_share(p_video_id): share_count + 1 and a video_share notification.
create or replace function public.register_video_share(p_video_id bigint) returns void
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_owner uuid;
begin
  update videos set share_count = share_count + 1 where id = p_video_id returning user_id into v_owner;
  perform notify_user(v_owner, v_uid, 'video_share', display_name(v_uid) || ' shared your video', '',
                      jsonb_build_object('ref_video_id', p_video_id));
end $$;

-- == chat ==
-- Blocks between members; both sides read (ChatRepository.chatState), the blocker writes.
create table if not exists public.blocks (
  blocker_id  uuid not null references public.users (id) on delete cascade,
  blocked_id  uuid not null references public.users (id) on delete cascade,
  created_at  timestamptz not null default now(),
  primary key (blocker_id, blocked_id),
  check (blocker_id <> blocked_id)
);
alter table public.blocks enable row level security;
revoke all on public.blocks from anon;
revoke update on public.blocks from authenticated;
drop policy if exists "blocks: both sides read" on public.blocks;
create policy "blocks: both sides read" on public.blocks for select to authenticated
  using (blocker_id = auth.uid() or blocked_id = auth.uid());
drop policy if exists "blocks: blocker inserts" on public.blocks;
create policy "blocks: blocker inserts" on public.blocks for insert to authenticated with check (blocker_id = auth.uid());
drop policy if exists "blocks: blocker deletes" on public.blocks;
create policy "blocks: blocker deletes" on public.blocks for delete to authenticated using (blocker_id = auth.uid());

-- Chat / connect requests. Both sides read; the sender inserts; the receiver accepts or declines
-- (PATCH or respond_chat_request); either side deletes. One pending request per direction.
create table if not exists public.chat_requests (
  id           bigint generated by default as identity primary key,
  sender_id    uuid not null references public.users (id) on delete cascade,
  receiver_id  uuid not null references public.users (id) on delete cascade,
  status       text not null default 'pending' check (status in ('pending', 'accepted', 'declined')),
  created_at   timestamptz not null default now(),
  updated_at   timestamptz not null default now(),
  check (sender_id <> receiver_id)
);
create unique index if not exists chat_requests_one_pending on public.chat_requests (sender_id, receiver_id) where status = 'pending';
create index if not exists chat_requests_receiver_idx on public.chat_requests (receiver_id, status);
alter table public.chat_requests enable row level security;
revoke all on public.chat_requests from anon;
revoke insert, update on public.chat_requests from authenticated;
grant insert (sender_id, receiver_id, status) on public.chat_requests to authenticated;
grant update (status) on public.chat_requests to authenticated;
drop policy if exists "chat_requests: both sides read" on public.chat_requests;
create policy "chat_requests: both sides read" on public.chat_requests for select to authenticated
  using (sender_id = auth.uid() or receiver_id = auth.uid());
drop policy if exists "chat_requests: sender inserts pending" on public.chat_requests;
create policy "chat_requests: sender inserts pending" on public.chat_requests for insert to authenticated
  with check (sender_id = auth.uid() and status = 'pending');
drop policy if exists "chat_requests: receiver answers" on public.chat_requests;
create policy "chat_requests: receiver answers" on public.chat_requests for update to authenticated
  using (receiver_id = auth.uid()) with check (receiver_id = auth.uid());
drop policy if exists "chat_requests: either side deletes" on public.chat_requests;
create policy "chat_requests: either side deletes" on public.chat_requests for delete to authenticated
  using (sender_id = auth.uid() or receiver_id = auth.uid());
create or replace function public.touch_updated_at() returns trigger language plpgsql as $$
begin new.updated_at := now(); return new; end $$;
drop trigger if exists chat_requests_touch on public.chat_requests;
create trigger chat_requests_touch before update on public.chat_requests
  for each row execute function public.touch_updated_at();

-- 1:1 messages. Sender and receiver read; the sender inserts (not across a block) and edits; the
-- receiver may only mark seen; each side hides rows for itself through hidden_for; the sender
-- deletes for everyone within an hour (ChatRepository.DELETE_FOR_EVERYONE_MS).
create table if not exists public.messages (
  id                bigint generated by default as identity primary key,
  sender_id         uuid not null references public.users (id) on delete cascade,
  receiver_id       uuid not null references public.users (id) on delete cascade,
  content           text not null default '',
  file_url          text,
  file_type         text,
  file_duration     integer,
  seen              boolean not null default false,
  edited            boolean not null default false,
  is_forwarded      boolean not null default false,
  original_sender   text,
  is_broadcast      boolean not null default false,
  reply_to_content  text,
  reply_to_id       text,   -- text: a reply may point at a message still in the offline outbox ("local-...")
  hidden_for        uuid[] not null default '{}',
  created_at        timestamptz not null default now()
);
create index if not exists messages_pair_idx on public.messages (sender_id, receiver_id, created_at desc);
create index if not exists messages_receiver_idx on public.messages (receiver_id, created_at desc);
alter table public.messages enable row level security;
revoke all on public.messages from anon;
revoke insert, update on public.messages from authenticated;
grant insert (sender_id, receiver_id, content, seen, reply_to_content, reply_to_id, is_forwarded, original_sender,
              file_url, file_type, file_duration) on public.messages to authenticated;
grant update (content, edited, file_url, file_type, file_duration, seen, hidden_for) on public.messages to authenticated;
drop policy if exists "messages: sender and receiver read" on public.messages;
create policy "messages: sender and receiver read" on public.messages for select to authenticated
  using (sender_id = auth.uid() or receiver_id = auth.uid());
drop policy if exists "messages: sender inserts unless blocked" on public.messages;
create policy "messages: sender inserts unless blocked" on public.messages for insert to authenticated
  with check (sender_id = auth.uid() and not exists (select 1 from public.blocks b
    where (b.blocker_id = receiver_id and b.blocked_id = sender_id) or (b.blocker_id = sender_id and b.blocked_id = receiver_id)));
drop policy if exists "messages: both sides update" on public.messages;
create policy "messages: both sides update" on public.messages for update to authenticated
  using (sender_id = auth.uid() or receiver_id = auth.uid()) with check (sender_id = auth.uid() or receiver_id = auth.uid());
drop policy if exists "messages: sender deletes within an hour" on public.messages;
create policy "messages: sender deletes within an hour" on public.messages for delete to authenticated
  using (sender_id = auth.uid() and created_at > now() - interval '1 hour');
-- Only the sender changes content or files; the receiver may change seen and hidden_for only.
create or replace function public.messages_guard_update() returns trigger language plpgsql as $$
begin
  if current_user = 'authenticated' and auth.uid() is distinct from old.sender_id
     and (new.content, new.edited, new.file_url, new.file_type, new.file_duration)
         is distinct from (old.content, old.edited, old.file_url, old.file_type, old.file_duration) then
    raise exception using errcode = '42501', message = 'Only the sender can edit a message';
  end if;
  return new;
end $$;
drop trigger if exists messages_guard_update on public.messages;
create trigger messages_guard_update before update on public.messages
  for each row execute function public.messages_guard_update();

-- One reaction per member and message; readable by whoever can read the message.
create table if not exists public.message_reactions (
  id          bigint generated by default as identity primary key,
  message_id  bigint not null references public.messages (id) on delete cascade,
  user_id     uuid not null references public.users (id) on delete cascade,
  emoji       text not null,
  created_at  timestamptz not null default now(),
  unique (message_id, user_id)
);
alter table public.message_reactions enable row level security;
revoke all on public.message_reactions from anon;
revoke update on public.message_reactions from authenticated;
drop policy if exists "message_reactions: chat sides read" on public.message_reactions;
create policy "message_reactions: chat sides read" on public.message_reactions for select to authenticated
  using (exists (select 1 from public.messages m where m.id = message_id));
drop policy if exists "message_reactions: own reaction" on public.message_reactions;
create policy "message_reactions: own reaction" on public.message_reactions for insert to authenticated
  with check (user_id = auth.uid() and exists (select 1 from public.messages m where m.id = message_id));
drop policy if exists "message_reactions: own delete" on public.message_reactions;
create policy "message_reactions: own delete" on public.message_reactions for delete to authenticated
  using (user_id = auth.uid());

-- rpc respond_chat_request(p_request_id, p_accept): the receiver accepts or declines a pending request;
-- a decline hides the requester's messages from the receiver.
create or replace function public.respond_chat_request(p_request_id bigint, p_accept boolean) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_req chat_requests; v_status text;
begin
  select * into v_req from chat_requests where id = p_request_id for update;
  if v_req.id is null or v_req.receiver_id <> v_uid then
    raise exception using errcode = '42501', message = 'Chat request not found';
  end if;
  if v_req.status <> 'pending' then
    return jsonb_build_object('success', false, 'error', 'This request was already answered', 'status', v_req.status);
  end if;
  update chat_requests set status = case when p_accept then 'accepted' else 'declined' end
   where id = p_request_id returning status into v_status;
  -- A decline removes the sender's messages from the decliner's view (ChatActivity.confirmDecline).
  if not p_accept then
    update messages set hidden_for = array_append(hidden_for, v_uid)
     where sender_id = v_req.sender_id and receiver_id = v_uid and not (v_uid = any (hidden_for));
  end if;
  return jsonb_build_object('success', true, 'status', v_status);
end $$;

-- == groups ==
-- Group chats (GroupRepository). privacy: private | public_request | public_open;
-- send_permission: all | admin. The creator (created_by) is the owner.
create table if not exists public.groups (
  id               uuid primary key default gen_random_uuid(),
  name             text not null check (length(trim(name)) > 0),
  description      text not null default '',
  avatar_url       text,
  privacy          text not null default 'private' check (privacy in ('private', 'public_request', 'public_open')),
  send_permission  text not null default 'all' check (send_permission in ('all', 'admin')),
  created_by       uuid references public.users (id) on delete set null,
  created_at       timestamptz not null default now(),
  updated_at       timestamptz not null default now()
);
-- Membership: role admin | member; status active | pending (an invitation). admin_rights and
-- member_perms hold the GroupRights keys (a missing key = allowed).
create table if not exists public.group_members (
  group_id          uuid not null references public.groups (id) on delete cascade,
  user_id           uuid not null references public.users (id) on delete cascade,
  role              text not null default 'member' check (role in ('admin', 'member')),
  status            text not null default 'active' check (status in ('active', 'pending')),
  tag               text,
  admin_rights      jsonb not null default '{}',
  member_perms      jsonb not null default '{}',
  restricted_until  timestamptz,
  invited_by        uuid references public.users (id) on delete set null,
  joined_at         timestamptz not null default now(),
  last_read_at      timestamptz,
  primary key (group_id, user_id)
);
create index if not exists group_members_user_idx on public.group_members (user_id);
-- Requests to join a public_request group.
create table if not exists public.group_join_requests (
  id          bigint generated by default as identity primary key,
  group_id    uuid not null references public.groups (id) on delete cascade,
  user_id     uuid not null references public.users (id) on delete cascade,
  status      text not null default 'pending' check (status in ('pending', 'approved', 'declined')),
  created_at  timestamptz not null default now(),
  updated_at  timestamptz not null default now()
);
create unique index if not exists group_join_requests_one_pending on public.group_join_requests (group_id, user_id) where status = 'pending';
-- Group messages (is_system rows are written by the RPCs: joined, left, removed, ...).
create table if not exists public.group_messages (
  id             bigint generated by default as identity primary key,
  group_id       uuid not null references public.groups (id) on delete cascade,
  sender_id      uuid references public.users (id) on delete set null,
  content        text not null default '',
  file_url       text,
  file_type      text,
  file_name      text,
  file_duration  integer,
  is_system      boolean not null default false,
  reply_to_id    text,   -- text, as messages.reply_to_id
  hidden_for     uuid[] not null default '{}',
  created_at     timestamptz not null default now()
);
create index if not exists group_messages_group_idx on public.group_messages (group_id, created_at desc);
-- One reaction per member and message.
create table if not exists public.group_message_reactions (
  id          bigint generated by default as identity primary key,
  message_id  bigint not null references public.group_messages (id) on delete cascade,
  group_id    uuid not null references public.groups (id) on delete cascade,
  user_id     uuid not null references public.users (id) on delete cascade,
  emoji       text not null,
  created_at  timestamptz not null default now(),
  unique (message_id, user_id)
);
-- Groups a member hid from their list (hide_group_for_me); joining again shows it.
create table if not exists public.group_hidden (
  group_id   uuid not null references public.groups (id) on delete cascade,
  user_id    uuid not null references public.users (id) on delete cascade,
  hidden_at  timestamptz not null default now(),
  primary key (group_id, user_id)
);

-- Membership helpers (security definer, so the policies below don't recurse).
create or replace function public.group_role(p_group uuid, p_user uuid) returns text
language sql stable security definer set search_path = public as $$
  select role from public.group_members where group_id = p_group and user_id = p_user and status = 'active'
$$;
create or replace function public.group_in(p_group uuid, p_user uuid) returns boolean
language sql stable security definer set search_path = public as $$
  select exists (select 1 from public.group_members where group_id = p_group and user_id = p_user)
$$;
create or replace function public.group_owner(p_group uuid) returns uuid
language sql stable security definer set search_path = public as $$
  select created_by from public.groups where id = p_group
$$;
-- GroupRights.has: an active owner, or an active admin whose right isn't explicitly false.
create or replace function public.group_can(p_group uuid, p_user uuid, p_right text) returns boolean
language sql stable security definer set search_path = public as $$
  select coalesce((select g.created_by = p_user
                          or (m.role = 'admin' and coalesce((m.admin_rights ->> p_right)::boolean, true))
                     from public.groups g join public.group_members m
                       on m.group_id = g.id and m.user_id = p_user and m.status = 'active'
                    where g.id = p_group), false)
$$;
-- May this member post (send_permission, and GroupRights.restricted for send_messages / send_media)?
create or replace function public.group_can_send(p_group uuid, p_user uuid, p_file boolean) returns boolean
language sql stable security definer set search_path = public as $$
  select coalesce((select case
      when g.created_by = p_user or m.role = 'admin' then true
      when g.send_permission = 'admin' then false
      when m.restricted_until is not null and m.restricted_until <= now() then true
      else coalesce((m.member_perms ->> 'send_messages')::boolean, true)
           and (not p_file or coalesce((m.member_perms ->> 'send_media')::boolean, true)) end
    from public.groups g join public.group_members m on m.group_id = g.id and m.user_id = p_user and m.status = 'active'
    where g.id = p_group), false)
$$;
create or replace function public.group_system_message(p_group uuid, p_actor uuid, p_text text) returns void
language sql security definer set search_path = public as $$
  insert into public.group_messages (group_id, sender_id, content, is_system) values (p_group, p_actor, p_text, true)
$$;

alter table public.groups enable row level security;
alter table public.group_members enable row level security;
alter table public.group_join_requests enable row level security;
alter table public.group_messages enable row level security;
alter table public.group_message_reactions enable row level security;
alter table public.group_hidden enable row level security;
revoke all on public.groups, public.group_members, public.group_join_requests, public.group_messages,
              public.group_message_reactions, public.group_hidden from anon;
revoke insert, update on public.groups from authenticated;
grant update (name, description, privacy, send_permission, avatar_url) on public.groups to authenticated;
revoke insert, update on public.group_members, public.group_join_requests from authenticated;
revoke insert, update on public.group_messages from authenticated;
grant insert (group_id, sender_id, content, reply_to_id, file_url, file_type, file_name, file_duration)
  on public.group_messages to authenticated;
revoke update on public.group_message_reactions from authenticated;
revoke insert, update, delete on public.group_hidden from authenticated;
drop policy if exists "groups: public or mine" on public.groups;
create policy "groups: public or mine" on public.groups for select to authenticated
  using (privacy in ('public_request', 'public_open') or created_by = auth.uid() or public.group_in(id, auth.uid()));
drop policy if exists "groups: change_info updates" on public.groups;
create policy "groups: change_info updates" on public.groups for update to authenticated
  using (public.group_can(id, auth.uid(), 'change_info')) with check (public.group_can(id, auth.uid(), 'change_info'));
drop policy if exists "groups: admins delete" on public.groups;
create policy "groups: admins delete" on public.groups for delete to authenticated
  using (public.group_role(id, auth.uid()) = 'admin');
drop policy if exists "group_members: members read" on public.group_members;
create policy "group_members: members read" on public.group_members for select to authenticated
  using (user_id = auth.uid() or public.group_in(group_id, auth.uid()));
-- Leave (own row), rescind an invitation (invite_users), remove a member (ban_users; admins only by the owner).
drop policy if exists "group_members: leave, rescind, remove" on public.group_members;
create policy "group_members: leave, rescind, remove" on public.group_members for delete to authenticated
  using (user_id = auth.uid()
         or (status = 'pending' and public.group_can(group_id, auth.uid(), 'invite_users'))
         or (public.group_can(group_id, auth.uid(), 'ban_users') and user_id is distinct from public.group_owner(group_id)
             and (role = 'member' or public.group_owner(group_id) = auth.uid())));
drop policy if exists "group_join_requests: requester and inviters read" on public.group_join_requests;
create policy "group_join_requests: requester and inviters read" on public.group_join_requests for select to authenticated
  using (user_id = auth.uid() or public.group_can(group_id, auth.uid(), 'invite_users'));
drop policy if exists "group_join_requests: requester and inviters delete" on public.group_join_requests;
create policy "group_join_requests: requester and inviters delete" on public.group_join_requests for delete to authenticated
  using (user_id = auth.uid() or public.group_can(group_id, auth.uid(), 'invite_users'));
drop policy if exists "group_messages: active members read" on public.group_messages;
create policy "group_messages: active members read" on public.group_messages for select to authenticated
  using (public.group_role(group_id, auth.uid()) is not null);
drop policy if exists "group_messages: members who may send insert" on public.group_messages;
create policy "group_messages: members who may send insert" on public.group_messages for insert to authenticated
  with check (sender_id = auth.uid() and public.group_can_send(group_id, auth.uid(), file_url is not null));
drop policy if exists "group_messages: sender or delete_messages deletes" on public.group_messages;
create policy "group_messages: sender or delete_messages deletes" on public.group_messages for delete to authenticated
  using ((sender_id = auth.uid() and public.group_role(group_id, auth.uid()) is not null)
         or public.group_can(group_id, auth.uid(), 'delete_messages'));
drop policy if exists "group_message_reactions: active members read" on public.group_message_reactions;
create policy "group_message_reactions: active members read" on public.group_message_reactions for select to authenticated
  using (public.group_role(group_id, auth.uid()) is not null);
drop policy if exists "group_message_reactions: own reaction" on public.group_message_reactions;
create policy "group_message_reactions: own reaction" on public.group_message_reactions for insert to authenticated
  with check (user_id = auth.uid() and public.group_role(group_id, auth.uid()) is not null
              and exists (select 1 from public.group_messages m
                          where m.id = message_id and m.group_id = group_message_reactions.group_id));
drop policy if exists "group_message_reactions: own delete" on public.group_message_reactions;
create policy "group_message_reactions: own delete" on public.group_message_reactions for delete to authenticated
  using (user_id = auth.uid());
drop policy if exists "group_hidden: own rows" on public.group_hidden;
create policy "group_hidden: own rows" on public.group_hidden for select to authenticated using (user_id = auth.uid());
drop trigger if exists groups_touch on public.groups;
create trigger groups_touch before update on public.groups for each row execute function public.touch_updated_at();

revoke execute on function public.group_system_message(uuid, uuid, text) from public, anon, authenticated;

-- rpc my_groups_overview(): my groups (active or invited, not hidden) with member count, last
-- message and unread count (messages from others since my last mark_group_read).
create or replace function public.my_groups_overview()
returns table (id uuid, name text, description text, avatar_url text, send_permission text, privacy text,
               created_by uuid, my_role text, my_status text, member_count integer, last_content text,
               last_file_type text, last_is_system boolean, last_sender_name text, last_created_at timestamptz,
               unread_count integer)
language sql stable security definer set search_path = public as $$
  select g.id, g.name, g.description, g.avatar_url, g.send_permission, g.privacy, g.created_by, m.role, m.status,
         (select count(*)::int from public.group_members a where a.group_id = g.id and a.status = 'active'),
         l.content, l.file_type, l.is_system, l.sender_name, l.created_at,
         case when m.status = 'active' then (select count(*)::int from public.group_messages x
           where x.group_id = g.id and x.sender_id is distinct from m.user_id and not (m.user_id = any (x.hidden_for))
             and x.created_at > coalesce(m.last_read_at, m.joined_at)) else 0 end
    from public.group_members m join public.groups g on g.id = m.group_id
    left join lateral (select gm.content, gm.file_type, gm.is_system, gm.created_at, u.name as sender_name
                         from public.group_messages gm left join public.users u on u.id = gm.sender_id
                        where gm.group_id = g.id and m.status = 'active' and not (m.user_id = any (gm.hidden_for))
                        order by gm.created_at desc, gm.id desc limit 1) l on true
   where m.user_id = auth.uid()
     and not exists (select 1 from public.group_hidden h where h.group_id = g.id and h.user_id = m.user_id)
   order by coalesce(l.created_at, m.joined_at) desc
$$;

-- rpc create_group(...): a group owned by the caller (active admin); p_member_ids get invitations.
-- Answers the new group's id.
create or replace function public.create_group(p_name text, p_description text, p_privacy text, p_send_permission text,
                                               p_avatar_url text, p_member_ids uuid[]) returns uuid
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_id uuid;
begin
  insert into groups (name, description, privacy, send_permission, avatar_url, created_by)
  values (trim(p_name), coalesce(p_description, ''), coalesce(p_privacy, 'private'), coalesce(p_send_permission, 'all'),
          nullif(p_avatar_url, ''), v_uid) returning id into v_id;
  insert into group_members (group_id, user_id, role, status) values (v_id, v_uid, 'admin', 'active');
  perform group_system_message(v_id, v_uid, display_name(v_uid) || ' created the group');
  perform invite_group_members(v_id, p_member_ids);
  return v_id;
end $$;

-- rpc invite_group_members(p_group, p_user_ids): members with invite_users invite people (pending
-- rows + a group_invite notification); existing members are skipped.
create or replace function public.invite_group_members(p_group uuid, p_user_ids uuid[]) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_n integer;
begin
  if not group_can(p_group, v_uid, 'invite_users') then
    raise exception using errcode = '42501', message = 'You can''t invite people to this group';
  end if;
  with added as (
    insert into group_members (group_id, user_id, role, status, invited_by)
    select p_group, u.id, 'member', 'pending', v_uid from users u
     where u.id = any (coalesce(p_user_ids, '{}')) and u.id <> v_uid and not u.banned and not u.disabled
    on conflict (group_id, user_id) do nothing returning user_id)
  select coalesce(sum(notify_user(a.user_id, v_uid, 'group_invite',
                                  display_name(v_uid) || ' invited you to ' || (select name from groups where id = p_group), '',
                                  jsonb_build_object('ref_group_id', p_group))), 0) into v_n from added a;
  return jsonb_build_object('success', true, 'invited', v_n);
end $$;

-- rpc respond_group_invite(p_group, p_accept): accept (become active, "joined" message) or decline my invitation.
create or replace function public.respond_group_invite(p_group uuid, p_accept boolean) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid();
begin
  if not exists (select 1 from group_members where group_id = p_group and user_id = v_uid and status = 'pending') then
    return jsonb_build_object('success', false, 'error', 'No pending invitation');
  end if;
  if p_accept then
    update group_members set status = 'active', joined_at = now() where group_id = p_group and user_id = v_uid;
    delete from group_join_requests where group_id = p_group and user_id = v_uid and status = 'pending';
    delete from group_hidden where group_id = p_group and user_id = v_uid;
    perform group_system_message(p_group, v_uid, display_name(v_uid) || ' joined the group');
  else
    delete from group_members where group_id = p_group and user_id = v_uid;
  end if;
  return jsonb_build_object('success', true);
end $$;

-- rpc join_group(p_group): public_open -> 'joined'; public_request -> a join request, 'requested';
-- already active -> 'member'; a pending invitation is accepted -> 'joined'; private -> refused.
create or replace function public.join_group(p_group uuid) returns text
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_g groups; v_status text;
begin
  select * into v_g from groups where id = p_group;
  if v_g.id is null then raise exception using errcode = 'P0002', message = 'Group not found'; end if;
  select status into v_status from group_members where group_id = p_group and user_id = v_uid;
  if v_status = 'active' then return 'member'; end if;
  if v_status = 'pending' then perform respond_group_invite(p_group, true); return 'joined'; end if;
  if v_g.privacy = 'public_open' then
    insert into group_members (group_id, user_id, role, status) values (p_group, v_uid, 'member', 'active');
    delete from group_hidden where group_id = p_group and user_id = v_uid;
    perform group_system_message(p_group, v_uid, display_name(v_uid) || ' joined the group');
    return 'joined';
  elsif v_g.privacy = 'public_request' then
    insert into group_join_requests (group_id, user_id) values (p_group, v_uid) on conflict do nothing;
    return 'requested';
  end if;
  raise exception using errcode = '42501', message = 'This group is private';
end $$;

-- rpc handle_join_request(p_request, p_accept): a member with invite_users approves or declines.
create or replace function public.handle_join_request(p_request bigint, p_accept boolean) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_r group_join_requests;
begin
  select * into v_r from group_join_requests where id = p_request for update;
  if v_r.id is null or not group_can(v_r.group_id, v_uid, 'invite_users') then
    raise exception using errcode = '42501', message = 'Join request not found';
  end if;
  if v_r.status <> 'pending' then return jsonb_build_object('success', false, 'error', 'Already handled'); end if;
  update group_join_requests set status = case when p_accept then 'approved' else 'declined' end, updated_at = now()
   where id = p_request;
  if p_accept then
    insert into group_members (group_id, user_id, role, status) values (v_r.group_id, v_r.user_id, 'member', 'active')
    on conflict (group_id, user_id) do update set status = 'active', joined_at = now();
    delete from group_hidden where group_id = v_r.group_id and user_id = v_r.user_id;
    perform group_system_message(v_r.group_id, v_r.user_id, display_name(v_r.user_id) || ' joined the group');
  end if;
  return jsonb_build_object('success', true);
end $$;

-- The owner's own checks for the member-management RPCs below: returns the target's active row.
create or replace function public.group_target(p_group uuid, p_user uuid) returns public.group_members
language plpgsql stable security definer set search_path = public as $$
declare v_m group_members;
begin
  select * into v_m from group_members where group_id = p_group and user_id = p_user and status = 'active';
  if v_m.user_id is null then raise exception using errcode = 'P0002', message = 'Not a member of this group'; end if;
  if p_user = group_owner(p_group) then
    raise exception using errcode = '42501', message = 'The group owner can''t be changed';
  end if;
  return v_m;
end $$;

revoke execute on function public.group_target(uuid, uuid) from public, anon, authenticated;

-- rpc set_group_member_role(p_group, p_user, p_role): the owner promotes to admin or demotes to member.
create or replace function public.set_group_member_role(p_group uuid, p_user uuid, p_role text) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_m group_members := group_target(p_group, p_user);
begin
  if group_owner(p_group) is distinct from v_uid or group_role(p_group, v_uid) is null then
    raise exception using errcode = '42501', message = 'Only the group owner can change roles';
  end if;
  if p_role not in ('admin', 'member') then raise exception using errcode = '22023', message = 'Unknown role'; end if;
  update group_members set role = p_role, admin_rights = '{}', member_perms = '{}', restricted_until = null
   where group_id = p_group and user_id = p_user;
  return jsonb_build_object('success', true);
end $$;

-- rpc set_admin_rights(p_group, p_user, p_rights, p_tag): the owner sets an admin's rights
-- (GroupRights.ADMIN_RIGHTS keys) and tag; a member becomes an admin.
create or replace function public.set_admin_rights(p_group uuid, p_user uuid, p_rights jsonb, p_tag text) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_m group_members := group_target(p_group, p_user);
begin
  if group_owner(p_group) is distinct from v_uid or group_role(p_group, v_uid) is null then
    raise exception using errcode = '42501', message = 'Only the group owner can change admin rights';
  end if;
  update group_members set role = 'admin', member_perms = '{}', restricted_until = null,
         tag = nullif(left(trim(coalesce(p_tag, '')), 16), ''),
         admin_rights = (select coalesce(jsonb_object_agg(k, v), '{}') from jsonb_each(coalesce(p_rights, '{}')) e(k, v)
                          where k in ('change_info', 'delete_messages', 'ban_users', 'invite_users', 'edit_tags')
                            and jsonb_typeof(v) = 'boolean')
   where group_id = p_group and user_id = p_user;
  return jsonb_build_object('success', true);
end $$;

-- rpc set_member_permissions(p_group, p_user, p_perms, p_until): ban_users restricts a member's
-- send_messages / send_media until p_until (null = no end).
create or replace function public.set_member_permissions(p_group uuid, p_user uuid, p_perms jsonb, p_until timestamptz)
returns jsonb language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_m group_members := group_target(p_group, p_user);
begin
  if not group_can(p_group, v_uid, 'ban_users') or v_m.role <> 'member' then
    raise exception using errcode = '42501', message = 'You can''t change this member''s permissions';
  end if;
  update group_members set restricted_until = p_until,
         member_perms = (select coalesce(jsonb_object_agg(k, v), '{}') from jsonb_each(coalesce(p_perms, '{}')) e(k, v)
                          where k in ('send_messages', 'send_media') and jsonb_typeof(v) = 'boolean')
   where group_id = p_group and user_id = p_user;
  return jsonb_build_object('success', true);
end $$;

-- rpc set_member_tag(p_group, p_user, p_tag): edit_tags sets a tag (admins' tags only by the owner); blank clears.
create or replace function public.set_member_tag(p_group uuid, p_user uuid, p_tag text) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_m group_members;
begin
  select * into v_m from group_members where group_id = p_group and user_id = p_user and status = 'active';
  if v_m.user_id is null then raise exception using errcode = 'P0002', message = 'Not a member of this group'; end if;
  if not group_can(p_group, v_uid, 'edit_tags')
     or (v_m.role = 'admin' and group_owner(p_group) is distinct from v_uid) then
    raise exception using errcode = '42501', message = 'You can''t edit this member''s tag';
  end if;
  update group_members set tag = nullif(left(trim(coalesce(p_tag, '')), 16), '') where group_id = p_group and user_id = p_user;
  return jsonb_build_object('success', true);
end $$;

-- rpc remove_member_announce(p_group, p_user): checks the caller may remove that member (ban_users;
-- admins only by the owner) and posts "X removed Y"; the client then deletes the membership row.
create or replace function public.remove_member_announce(p_group uuid, p_user uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid(); v_m group_members := group_target(p_group, p_user);
begin
  if not group_can(p_group, v_uid, 'ban_users') or (v_m.role = 'admin' and group_owner(p_group) is distinct from v_uid) then
    raise exception using errcode = '42501', message = 'You can''t remove this member';
  end if;
  perform group_system_message(p_group, v_uid, display_name(v_uid) || ' removed ' || display_name(p_user));
  return jsonb_build_object('success', true);
end $$;

-- rpc leave_group_announce(p_group): posts "X left the group" (the client then deletes its row).
create or replace function public.leave_group_announce(p_group uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid();
begin
  if group_role(p_group, v_uid) is null then return jsonb_build_object('success', false, 'error', 'Not a member'); end if;
  perform group_system_message(p_group, v_uid, display_name(v_uid) || ' left the group');
  return jsonb_build_object('success', true);
end $$;

-- rpc hide_group_for_me(p_group): drops the group from my list (my_groups_overview).
create or replace function public.hide_group_for_me(p_group uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_uid();
begin
  if not group_in(p_group, v_uid) then return jsonb_build_object('success', false, 'error', 'Not a member'); end if;
  insert into group_hidden (group_id, user_id) values (p_group, v_uid)
  on conflict (group_id, user_id) do update set hidden_at = now();
  return jsonb_build_object('success', true);
end $$;

-- rpc mark_group_read(p_group): my unread count starts again from now.
create or replace function public.mark_group_read(p_group uuid) returns void
language sql security definer set search_path = public as $$
  update public.group_members set last_read_at = now()
   where group_id = p_group and user_id = public.require_uid() and status = 'active'
$$;

-- rpc search_group_mentions(p_group_id, q, p_exclude_user_id, p_limit): active members by name or
-- username; only for the group's active members. (The app adds "All" (group_all) itself.)
create or replace function public.search_group_mentions(p_group_id uuid, q text, p_exclude_user_id uuid default null,
                                                        p_limit integer default 8)
returns table (target_type text, target_id text, label text, sublabel text, avatar_url text)
language sql stable security definer set search_path = public as $$
  with pat as (select '%' || public.like_escape(trim(coalesce(q, ''))) || '%' as p)
  select 'user'::text, u.id::text, coalesce(nullif(u.name, ''), 'Velrotra user'),
         coalesce('@' || nullif(u.username, ''), u.school), u.avatar_url
    from public.group_members m join public.users u on u.id = m.user_id, pat
   where m.group_id = p_group_id and m.status = 'active' and u.id is distinct from p_exclude_user_id
     and (u.name ilike pat.p or u.username ilike pat.p)
     and public.group_role(p_group_id, auth.uid()) is not null
   order by lower(coalesce(nullif(u.name, ''), 'Velrotra user')) limit greatest(1, least(coalesce(p_limit, 8), 50))
$$;

-- == profiles and follows ==
-- Creator follows (FollowRepository, CreatorStats, feeds): members read; the follower writes.
create table if not exists public.creator_follows (
  id           bigint generated by default as identity primary key,
  follower_id  uuid not null references public.users (id) on delete cascade,
  creator_id   uuid not null references public.users (id) on delete cascade,
  created_at   timestamptz not null default now(),
  unique (follower_id, creator_id),
  check (follower_id <> creator_id)
);
create index if not exists creator_follows_creator_idx on public.creator_follows (creator_id);
alter table public.creator_follows enable row level security;
revoke all on public.creator_follows from anon;
revoke update on public.creator_follows from authenticated;
drop policy if exists "creator_follows: members read" on public.creator_follows;
create policy "creator_follows: members read" on public.creator_follows for select to authenticated using (true);
drop policy if exists "creator_follows: follower writes" on public.creator_follows;
create policy "creator_follows: follower writes" on public.creator_follows for all to authenticated
  using (follower_id = auth.uid()) with check (follower_id = auth.uid());

-- users.followers_count / posts_count / total_likes_count (likes on their posts and videos).
create or replace function public.refresh_user_counts(p_user uuid) returns void
language sql security definer set search_path = public as $$
  update public.users u set
    followers_count = (select count(*) from public.creator_follows f where f.creator_id = u.id),
    posts_count = (select count(*) from public.posts p where p.user_id = u.id),
    total_likes_count = (select count(*) from public.post_likes l join public.posts p on p.id = l.post_id where p.user_id = u.id)
                      + (select count(*) from public.video_likes l join public.videos v on v.id = l.video_id where v.user_id = u.id)
  where u.id = p_user
$$;
revoke execute on function public.refresh_user_counts(uuid) from public, anon, authenticated;
create or replace function public.user_counts_after_change() returns trigger
language plpgsql security definer set search_path = public as $$
declare r record;
begin
  if tg_op = 'DELETE' then r := old; else r := new; end if;
  case tg_table_name
    when 'posts' then perform refresh_user_counts(r.user_id);
    when 'videos' then perform refresh_user_counts(r.user_id);
    when 'post_likes' then perform refresh_user_counts((select user_id from posts where id = r.post_id));
    when 'video_likes' then perform refresh_user_counts((select user_id from videos where id = r.video_id));
    when 'creator_follows' then
      perform refresh_user_counts(r.creator_id);
      if tg_op = 'INSERT' then
        perform notify_user(r.creator_id, r.follower_id, 'new_follower', display_name(r.follower_id) || ' started following you',
                            '', '{}'::jsonb);
      end if;
  end case;
  return null;
end $$;
drop trigger if exists user_counts_after_change on public.posts;
create trigger user_counts_after_change after insert or delete on public.posts
  for each row execute function public.user_counts_after_change();
drop trigger if exists user_counts_after_change on public.videos;
create trigger user_counts_after_change after delete on public.videos
  for each row execute function public.user_counts_after_change();
drop trigger if exists user_counts_after_change on public.post_likes;
create trigger user_counts_after_change after insert or delete on public.post_likes
  for each row execute function public.user_counts_after_change();
drop trigger if exists user_counts_after_change on public.video_likes;
create trigger user_counts_after_change after insert or delete on public.video_likes
  for each row execute function public.user_counts_after_change();
drop trigger if exists user_counts_after_change on public.creator_follows;
create trigger user_counts_after_change after insert or delete on public.creator_follows
  for each row execute function public.user_counts_after_change();

-- rpc count_user_friends(uid): accepted connections (chat_requests in either direction) of a member.
create or replace function public.count_user_friends(uid uuid) returns integer
language sql stable security definer set search_path = public as $$
  select count(distinct case when r.sender_id = uid then r.receiver_id else r.sender_id end)::int
    from public.chat_requests r
   where r.status = 'accepted' and (r.sender_id = uid or r.receiver_id = uid) and auth.uid() is not null
$$;

-- == everyone ==
-- Badges shown on people cards (EveryoneRepository.loadBadges: user_badges -> badge_types);
-- awarded by the service role.
create table if not exists public.badge_types (
  id           bigint generated by default as identity primary key,
  label        text not null unique,
  icon         text not null default '🏅',
  description  text,
  created_at   timestamptz not null default now()
);
create table if not exists public.user_badges (
  id             bigint generated by default as identity primary key,
  user_id        uuid not null references public.users (id) on delete cascade,
  badge_type_id  bigint not null references public.badge_types (id) on delete cascade,
  awarded_at     timestamptz not null default now(),
  unique (user_id, badge_type_id)
);
alter table public.badge_types enable row level security;
alter table public.user_badges enable row level security;
revoke all on public.badge_types, public.user_badges from anon;
revoke insert, update, delete on public.badge_types, public.user_badges from authenticated;
drop policy if exists "badge_types: members read" on public.badge_types;
create policy "badge_types: members read" on public.badge_types for select to authenticated using (true);
drop policy if exists "user_badges: members read" on public.user_badges;
create policy "user_badges: members read" on public.user_badges for select to authenticated using (true);

-- == notifications ==
-- A member's notifications (NotificationsRepository); only the owner reads, marks read and deletes
-- them, through the RPCs below. Rows are written by the server (triggers and RPCs, via notify_user).
create table if not exists public.notifications (
  id                         bigint generated by default as identity primary key,
  user_id                    uuid not null references public.users (id) on delete cascade,
  type                       text not null,
  title                      text not null default '',
  preview                    text not null default '',
  url                        text,
  read                       boolean not null default false,
  ref_user_id                uuid,
  ref_post_id                bigint,
  ref_comment_id             bigint,
  ref_video_id               bigint,
  ref_video_comment_id       bigint,
  ref_group_id               uuid,
  ref_group_message_id       bigint,
  ref_live_class_id          uuid,
  ref_event_id               text,
  ref_spot_type              text,
  ref_spot_id                text,
  ref_spot_comment_id        text,
  ref_memory_id              bigint,
  ref_location_broadcast_id  text,
  ref_location_request_id    text,
  created_at                 timestamptz not null default now()
);
create index if not exists notifications_user_idx on public.notifications (user_id, created_at desc);
alter table public.notifications enable row level security;
revoke all on public.notifications from anon;
revoke insert, update, delete on public.notifications from authenticated;
drop policy if exists "notifications: owner reads" on public.notifications;
create policy "notifications: owner reads" on public.notifications for select to authenticated using (user_id = auth.uid());

-- Memories whose media makes the thumbnail of memory_anniversary notifications.
create table if not exists public.user_memories (
  id          bigint generated by default as identity primary key,
  user_id     uuid not null references public.users (id) on delete cascade,
  media_url   text,
  caption     text,
  created_at  timestamptz not null default now()
);
alter table public.user_memories enable row level security;
revoke all on public.user_memories from anon;
revoke insert, update, delete on public.user_memories from authenticated;
drop policy if exists "user_memories: owner reads" on public.user_memories;
create policy "user_memories: owner reads" on public.user_memories for select to authenticated using (user_id = auth.uid());

-- Writes one notification to p_to from p_actor (ref_user_id); nothing for oneself or nobody.
-- p_refs holds the other ref_* columns. Answers 1 when a row was written.
create or replace function public.notify_user(p_to uuid, p_actor uuid, p_type text, p_title text, p_preview text, p_refs jsonb)
returns integer language plpgsql security definer set search_path = public as $$
begin
  if p_to is null or p_to = p_actor then return 0; end if;
  insert into notifications (user_id, type, title, preview, ref_user_id, ref_post_id, ref_comment_id, ref_video_id,
                             ref_video_comment_id, ref_group_id, ref_group_message_id, ref_live_class_id)
  select p_to, p_type, coalesce(p_title, ''), coalesce(p_preview, ''), p_actor, r.ref_post_id, r.ref_comment_id, r.ref_video_id,
         r.ref_video_comment_id, r.ref_group_id, r.ref_group_message_id, r.ref_live_class_id
    from jsonb_populate_record(null::notifications, coalesce(p_refs, '{}')) r;
  return 1;
end $$;
revoke execute on function public.notify_user(uuid, uuid, text, text, text, jsonb) from public, anon, authenticated;

-- rpc mark_notifications_read(p_ids) / delete_notifications(p_ids): the caller's own rows only;
-- answer how many rows changed.
create or replace function public.mark_notifications_read(p_ids bigint[]) returns integer
language plpgsql security definer set search_path = public as $$
declare v_n integer;
begin
  update notifications set read = true where user_id = require_uid() and id = any (coalesce(p_ids, '{}')) and not read;
  get diagnostics v_n = row_count; return v_n;
end $$;
create or replace function public.delete_notifications(p_ids bigint[]) returns integer
language plpgsql security definer set search_path = public as $$
declare v_n integer;
begin
  delete from notifications where user_id = require_uid() and id = any (coalesce(p_ids, '{}'));
  get diagnostics v_n = row_count; return v_n;
end $$;
-- rpc mark_all_notifications_read(): every unread notification of the caller.
create or replace function public.mark_all_notifications_read() returns integer
language plpgsql security definer set search_path = public as $$
declare v_n integer;
begin
  update notifications set read = true where user_id = require_uid() and not read;
  get diagnostics v_n = row_count; return v_n;
end $$;
-- rpc get_unread_notification_count(): a plain number.
create or replace function public.get_unread_notification_count() returns integer
language sql stable security definer set search_path = public as $$
  select count(*)::int from public.notifications where user_id = public.require_uid() and not read
$$;

-- == wallet ==
-- One naira wallet per member (WalletRepository, LiveRepository). Only the owner reads it; balances
-- change only inside server functions (purchase_live_ticket, and the service role).
create table if not exists public.wallets (
  user_id         uuid primary key references public.users (id) on delete cascade,
  account_number  text not null unique,
  balance         numeric(14, 2) not null default 0 check (balance >= 0),
  total_received  numeric(14, 2) not null default 0,
  total_sent      numeric(14, 2) not null default 0,
  balance_hidden  boolean not null default false,
  frozen          boolean not null default false,
  pin_hash        text,
  created_at      timestamptz not null default now(),
  updated_at      timestamptz not null default now()
);
-- Wallet history; amount is positive, the type gives the direction (WalletRepository.IN_TYPES).
create table if not exists public.wallet_transactions (
  id                 bigint generated by default as identity primary key,
  user_id            uuid not null references public.users (id) on delete cascade,
  type               text not null,
  amount             numeric(14, 2) not null check (amount >= 0),
  status             text not null default 'completed',
  counterparty_name  text,
  note               text,
  reference          text,
  balance_after      numeric(14, 2),
  created_at         timestamptz not null default now()
);
create index if not exists wallet_transactions_user_idx on public.wallet_transactions (user_id, created_at desc);
alter table public.wallets enable row level security;
alter table public.wallet_transactions enable row level security;
revoke all on public.wallets, public.wallet_transactions from anon;
revoke insert, update, delete on public.wallets, public.wallet_transactions from authenticated;
drop policy if exists "wallets: owner reads" on public.wallets;
create policy "wallets: owner reads" on public.wallets for select to authenticated using (user_id = auth.uid());
drop policy if exists "wallet_transactions: owner reads" on public.wallet_transactions;
create policy "wallet_transactions: owner reads" on public.wallet_transactions for select to authenticated
  using (user_id = auth.uid());
drop trigger if exists wallets_touch on public.wallets;
create trigger wallets_touch before update on public.wallets for each row execute function public.touch_updated_at();

-- Every new member gets a wallet with a fresh 10-digit account number.
create or replace function public.ensure_wallet(p_user uuid) returns void
language plpgsql security definer set search_path = public as $$
declare v_acct text;
begin
  if exists (select 1 from wallets where user_id = p_user) then return; end if;
  loop
    v_acct := '8' || lpad((floor(random() * 1e9))::bigint::text, 9, '0');
    exit when not exists (select 1 from wallets where account_number = v_acct);
  end loop;
  insert into wallets (user_id, account_number) values (p_user, v_acct) on conflict (user_id) do nothing;
end $$;
revoke execute on function public.ensure_wallet(uuid) from public, anon, authenticated;
create or replace function public.users_create_wallet() returns trigger
language plpgsql security definer set search_path = public as $$
begin perform ensure_wallet(new.id); return null; end $$;
drop trigger if exists users_create_wallet on public.users;
create trigger users_create_wallet after insert on public.users for each row execute function public.users_create_wallet();
do $$ declare r record; begin for r in select id from public.users loop perform public.ensure_wallet(r.id); end loop; end $$;

-- rpc set_balance_hidden(p_user_id, p_hidden): the owner's eye toggle.
create or replace function public.set_balance_hidden(p_user_id uuid, p_hidden boolean) returns jsonb
language plpgsql security definer set search_path = public as $$
begin
  update wallets set balance_hidden = coalesce(p_hidden, false) where user_id = require_self(p_user_id);
  if not found then return jsonb_build_object('success', false, 'error', 'Wallet not found'); end if;
  return jsonb_build_object('success', true, 'balance_hidden', coalesce(p_hidden, false));
end $$;

-- == live classes ==
-- Settings read by the app and by the gates below (service role writes them).
-- app_settings.payments_enabled: absent = on. platform_settings: the ticket fee.
create table if not exists public.app_settings (
  key         text primary key,
  value       jsonb,
  updated_at  timestamptz not null default now()
);
create table if not exists public.platform_settings (
  key          text primary key,
  value        jsonb,
  description  text,
  updated_at   timestamptz not null default now()
);
insert into public.platform_settings (key, value, description) values
  ('live_ticket_fee_type', '"percentage"', 'percentage | fixed'),
  ('live_ticket_fee_percent', '15', 'platform share of a ticket, percent'),
  ('live_ticket_fee_fixed_amount', '75', 'platform share of a ticket, naira (capped at the price)')
on conflict (key) do nothing;
-- Live plans; the free plan applies to anyone without an active subscription.
create table if not exists public.subscription_plans (
  plan                   text primary key,
  display_name           text not null,
  max_viewers            integer not null,
  max_duration_minutes   integer not null,
  max_streams_per_month  integer not null,
  can_host_paid          boolean not null default false
);
insert into public.subscription_plans values
  ('free', 'Free', 30, 40, 4, false), ('plus', 'Velrotra Plus', 150, 90, 30, true), ('pro', 'Velrotra Pro', 500, 180, 100, true)
on conflict (plan) do nothing;
-- Subscriptions: written only by the service role (no client grant); the owner reads them.
create table if not exists public.subscriptions (
  id                    bigint generated by default as identity primary key,
  user_id               uuid not null references public.users (id) on delete cascade,
  plan                  text not null references public.subscription_plans (plan),
  status                text not null default 'active' check (status in ('active', 'cancelled', 'expired')),
  is_gift               boolean not null default false,
  gift_allow_paid_live  boolean not null default false,
  started_at            timestamptz not null default now(),
  expires_at            timestamptz,
  created_at            timestamptz not null default now()
);
create index if not exists subscriptions_user_idx on public.subscriptions (user_id);
-- Minimum ticket price per plan.
create table if not exists public.creator_challenge_tiers (
  plan              text primary key references public.subscription_plans (plan),
  min_ticket_price  numeric(12, 2) not null default 0
);
insert into public.creator_challenge_tiers values ('free', 500), ('plus', 500), ('pro', 300) on conflict (plan) do nothing;
alter table public.app_settings enable row level security;
alter table public.platform_settings enable row level security;
alter table public.subscription_plans enable row level security;
alter table public.subscriptions enable row level security;
alter table public.creator_challenge_tiers enable row level security;
revoke all on public.app_settings, public.platform_settings, public.subscription_plans, public.subscriptions,
              public.creator_challenge_tiers from anon;
revoke insert, update, delete on public.app_settings, public.platform_settings, public.subscription_plans,
              public.subscriptions, public.creator_challenge_tiers from authenticated;
drop policy if exists "app_settings: members read" on public.app_settings;
create policy "app_settings: members read" on public.app_settings for select to authenticated using (true);
drop policy if exists "platform_settings: members read" on public.platform_settings;
create policy "platform_settings: members read" on public.platform_settings for select to authenticated using (true);
drop policy if exists "subscription_plans: members read" on public.subscription_plans;
create policy "subscription_plans: members read" on public.subscription_plans for select to authenticated using (true);
drop policy if exists "subscriptions: owner reads" on public.subscriptions;
create policy "subscriptions: owner reads" on public.subscriptions for select to authenticated using (user_id = auth.uid());
drop policy if exists "creator_challenge_tiers: members read" on public.creator_challenge_tiers;
create policy "creator_challenge_tiers: members read" on public.creator_challenge_tiers for select to authenticated using (true);

-- Requests to host paid classes (submit_live_host_request); approved by the service role.
create table if not exists public.live_host_requests (
  id               bigint generated by default as identity primary key,
  user_id          uuid not null references public.users (id) on delete cascade,
  phone_number     text not null,
  whatsapp_number  text,
  age              integer not null check (age between 13 and 120),
  selfie_url       text not null,
  status           text not null default 'pending' check (status in ('pending', 'approved', 'rejected')),
  created_at       timestamptz not null default now(),
  reviewed_at      timestamptz
);
-- A host's own mic time limit for speakers (upserted with on_conflict=host_id).
create table if not exists public.host_live_class_settings (
  host_id                 uuid primary key references public.users (id) on delete cascade,
  mic_time_limit_seconds  integer not null default 120 check (mic_time_limit_seconds > 0),
  updated_at              timestamptz not null default now()
);
-- Live classes. Inserting one passes the can_start_live_class gate (trigger below).
create table if not exists public.live_classes (
  id                      uuid primary key default gen_random_uuid(),
  host_id                 uuid not null constraint live_classes_host_id_fkey references public.users (id) on delete cascade,
  school_id               bigint references public.schools (id) on delete set null,
  topic                   text not null,
  description             text,
  visibility              text not null default 'public' check (visibility in ('public', 'invite_only')),
  is_paid                 boolean not null default false,
  ticket_price            numeric(12, 2) not null default 0,
  duration_limit_minutes  integer not null default 10,
  max_viewers_limit       integer not null default 0,
  mic_time_limit_seconds  integer not null default 120,
  status                  text not null default 'live' check (status in ('live', 'ended')),
  viewer_count            integer not null default 0,
  peak_viewers            integer not null default 0,
  like_count              integer not null default 0,
  comment_count           integer not null default 0,
  started_at              timestamptz not null default now(),
  ended_at                timestamptz,
  created_at              timestamptz not null default now()
);
create index if not exists live_classes_status_idx on public.live_classes (status, started_at desc);
create index if not exists live_classes_host_idx on public.live_classes (host_id, started_at desc);
create table if not exists public.live_class_invites (
  id               bigint generated by default as identity primary key,
  live_class_id    uuid not null references public.live_classes (id) on delete cascade,
  invited_user_id  uuid not null references public.users (id) on delete cascade,
  invited_by       uuid references public.users (id) on delete set null,
  status           text not null default 'pending' check (status in ('pending', 'accepted')),
  created_at       timestamptz not null default now(),
  unique (live_class_id, invited_user_id)
);
create table if not exists public.live_class_tickets (
  id             bigint generated by default as identity primary key,
  live_class_id  uuid not null references public.live_classes (id) on delete cascade,
  user_id        uuid not null references public.users (id) on delete cascade,
  price          numeric(12, 2) not null,
  host_earning   numeric(12, 2) not null,
  platform_fee   numeric(12, 2) not null,
  created_at     timestamptz not null default now(),
  unique (live_class_id, user_id)
);
-- Viewers in a room: hands, speaker state (none | approved | declined | muted), kicks.
create table if not exists public.live_class_participants (
  live_class_id   uuid not null references public.live_classes (id) on delete cascade,
  user_id         uuid not null references public.users (id) on delete cascade,
  joined_at       timestamptz not null default now(),
  left_at         timestamptz,
  hand_raised     boolean not null default false,
  hand_raised_at  timestamptz,
  speaker_status  text not null default 'none' check (speaker_status in ('none', 'approved', 'declined', 'muted')),
  kicked          boolean not null default false,
  primary key (live_class_id, user_id)
);
create table if not exists public.live_class_comments (
  id             bigint generated by default as identity primary key,
  live_class_id  uuid not null references public.live_classes (id) on delete cascade,
  user_id        uuid not null references public.users (id) on delete cascade,
  content        text not null check (length(content) between 1 and 1000),
  pinned         boolean not null default false,
  created_at     timestamptz not null default now()
);
create index if not exists live_class_comments_class_idx on public.live_class_comments (live_class_id, created_at desc);
-- "I'm lost" taps.
create table if not exists public.live_class_lost_taps (
  id             bigint generated by default as identity primary key,
  live_class_id  uuid not null references public.live_classes (id) on delete cascade,
  user_id        uuid not null references public.users (id) on delete cascade,
  created_at     timestamptz not null default now()
);
-- Stream starts recorded by record_live_stream_start.
create table if not exists public.live_stream_starts (
  id          bigint generated by default as identity primary key,
  user_id     uuid not null references public.users (id) on delete cascade,
  created_at  timestamptz not null default now()
);
alter table public.live_host_requests enable row level security;
alter table public.host_live_class_settings enable row level security;
alter table public.live_classes enable row level security;
alter table public.live_class_invites enable row level security;
alter table public.live_class_tickets enable row level security;
alter table public.live_class_participants enable row level security;
alter table public.live_class_comments enable row level security;
alter table public.live_class_lost_taps enable row level security;
alter table public.live_stream_starts enable row level security;
revoke all on public.live_host_requests, public.host_live_class_settings, public.live_classes, public.live_class_invites,
              public.live_class_tickets, public.live_class_participants, public.live_class_comments,
              public.live_class_lost_taps, public.live_stream_starts from anon;
revoke insert, update, delete on public.live_host_requests, public.live_class_invites, public.live_class_tickets,
              public.live_class_participants, public.live_stream_starts from authenticated;
revoke insert, update, delete on public.live_classes from authenticated;
grant insert (host_id, school_id, topic, description, visibility, is_paid, ticket_price, duration_limit_minutes,
              max_viewers_limit, mic_time_limit_seconds) on public.live_classes to authenticated;
grant update (topic, description, status, ended_at) on public.live_classes to authenticated;
revoke insert, update on public.live_class_comments from authenticated;
grant insert (live_class_id, user_id, content) on public.live_class_comments to authenticated;
grant update (pinned) on public.live_class_comments to authenticated;
revoke update, delete on public.live_class_lost_taps from authenticated;
drop policy if exists "live_host_requests: owner reads" on public.live_host_requests;
create policy "live_host_requests: owner reads" on public.live_host_requests for select to authenticated using (user_id = auth.uid());
drop policy if exists "host_live_class_settings: owner only" on public.host_live_class_settings;
create policy "host_live_class_settings: owner only" on public.host_live_class_settings for all to authenticated
  using (host_id = auth.uid()) with check (host_id = auth.uid());
drop policy if exists "live_classes: members read" on public.live_classes;
create policy "live_classes: members read" on public.live_classes for select to authenticated using (true);
drop policy if exists "live_classes: host inserts" on public.live_classes;
create policy "live_classes: host inserts" on public.live_classes for insert to authenticated with check (host_id = auth.uid());
drop policy if exists "live_classes: host updates" on public.live_classes;
create policy "live_classes: host updates" on public.live_classes for update to authenticated
  using (host_id = auth.uid()) with check (host_id = auth.uid());
drop policy if exists "live_class_invites: host and invitee read" on public.live_class_invites;
create policy "live_class_invites: host and invitee read" on public.live_class_invites for select to authenticated
  using (invited_user_id = auth.uid() or exists (select 1 from public.live_classes c where c.id = live_class_id and c.host_id = auth.uid()));
drop policy if exists "live_class_tickets: buyer and host read" on public.live_class_tickets;
create policy "live_class_tickets: buyer and host read" on public.live_class_tickets for select to authenticated
  using (user_id = auth.uid() or exists (select 1 from public.live_classes c where c.id = live_class_id and c.host_id = auth.uid()));
drop policy if exists "live_class_participants: members read" on public.live_class_participants;
create policy "live_class_participants: members read" on public.live_class_participants for select to authenticated using (true);
drop policy if exists "live_class_comments: members read" on public.live_class_comments;
create policy "live_class_comments: members read" on public.live_class_comments for select to authenticated using (true);
drop policy if exists "live_class_comments: viewers comment while live" on public.live_class_comments;
create policy "live_class_comments: viewers comment while live" on public.live_class_comments for insert to authenticated
  with check (user_id = auth.uid()
    and exists (select 1 from public.live_classes c where c.id = live_class_id and c.status = 'live')
    and not exists (select 1 from public.live_class_participants p
                     where p.live_class_id = live_class_comments.live_class_id and p.user_id = auth.uid() and p.kicked));
drop policy if exists "live_class_comments: host pins" on public.live_class_comments;
create policy "live_class_comments: host pins" on public.live_class_comments for update to authenticated
  using (exists (select 1 from public.live_classes c where c.id = live_class_id and c.host_id = auth.uid()));
drop policy if exists "live_class_comments: author or host deletes" on public.live_class_comments;
create policy "live_class_comments: author or host deletes" on public.live_class_comments for delete to authenticated
  using (user_id = auth.uid() or exists (select 1 from public.live_classes c where c.id = live_class_id and c.host_id = auth.uid()));
drop policy if exists "live_class_lost_taps: members read" on public.live_class_lost_taps;
create policy "live_class_lost_taps: members read" on public.live_class_lost_taps for select to authenticated using (true);
drop policy if exists "live_class_lost_taps: own taps while live" on public.live_class_lost_taps;
create policy "live_class_lost_taps: own taps while live" on public.live_class_lost_taps for insert to authenticated
  with check (user_id = auth.uid() and exists (select 1 from public.live_classes c where c.id = live_class_id and c.status = 'live'));
drop policy if exists "live_stream_starts: owner reads" on public.live_stream_starts;
create policy "live_stream_starts: owner reads" on public.live_stream_starts for select to authenticated using (user_id = auth.uid());

-- Is payments_enabled on (absent or anything but false)?
create or replace function public.payments_enabled() returns boolean
language sql stable security definer set search_path = public as $$
  select coalesce((select not (value = 'false'::jsonb or lower(value #>> '{}') = 'false')
                     from public.app_settings where key = 'payments_enabled'), true)
$$;
-- The platform's fee on a ticket price (LiveRepository.Fee.of, from platform_settings).
create or replace function public.live_ticket_fee(p_price numeric) returns numeric
language sql stable security definer set search_path = public as $$
  with s as (select
      coalesce((select value #>> '{}' from public.platform_settings where key = 'live_ticket_fee_type'), 'percentage') as t,
      coalesce((select (value #>> '{}')::numeric from public.platform_settings where key = 'live_ticket_fee_percent'), 15) as pct,
      coalesce((select (value #>> '{}')::numeric from public.platform_settings where key = 'live_ticket_fee_fixed_amount'), 75) as fixed)
  select case when p_price <= 0 then 0 when s.t = 'fixed' then least(s.fixed, p_price) else round(p_price * s.pct / 100, 2) end from s
$$;
-- A member's live plan (LiveRepository.Sub): the active subscription's plan, else Free.
create or replace function public.live_plan_status(p_user uuid) returns jsonb
language plpgsql stable security definer set search_path = public as $$
declare v_s subscriptions; v_p subscription_plans; v_used integer;
begin
  select * into v_s from subscriptions where user_id = p_user and status = 'active' and (expires_at is null or expires_at > now())
   order by started_at desc, id desc limit 1;
  select * into v_p from subscription_plans where plan = coalesce(v_s.plan, 'free');
  select count(*) into v_used from live_classes where host_id = p_user and started_at >= date_trunc('month', now());
  return jsonb_build_object('subscribed', v_s.id is not null, 'status', coalesce(v_s.status, 'none'),
    'plan', v_p.plan, 'display_name', v_p.display_name, 'max_viewers', v_p.max_viewers,
    'max_duration_minutes', v_p.max_duration_minutes, 'max_streams_per_month', v_p.max_streams_per_month,
    'streams_used', v_used, 'streams_remaining', greatest(v_p.max_streams_per_month - v_used, 0),
    'can_host_paid', v_p.can_host_paid and (not coalesce(v_s.is_gift, false) or v_s.gift_allow_paid_live),
    'is_gift', coalesce(v_s.is_gift, false), 'gift_allow_paid_live', coalesce(v_s.gift_allow_paid_live, false),
    'expires_at', v_s.expires_at);
end $$;
-- The go-live gate: {allowed, reason, status}. Ends the host's classes that ran past their limit first.
create or replace function public.live_start_check(p_user uuid, p_is_paid boolean) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_st jsonb; v_reason text;
begin
  update live_classes set status = 'ended', ended_at = now()
   where host_id = p_user and status = 'live' and duration_limit_minutes > 0
     and started_at + make_interval(mins => duration_limit_minutes) < now();
  v_st := live_plan_status(p_user);
  v_reason := case
    when exists (select 1 from live_classes where host_id = p_user and status = 'live')
      then 'You already have a live class running. End it before starting a new one.'
    when (v_st ->> 'streams_remaining')::int <= 0
      then format('You''ve used all %s live classes on your %s plan this month.', v_st ->> 'max_streams_per_month', v_st ->> 'display_name')
    when coalesce(p_is_paid, false) and not (v_st ->> 'can_host_paid')::boolean
      then format('Your %s plan can''t host paid classes.', v_st ->> 'display_name')
    when coalesce(p_is_paid, false) and not payments_enabled()
      then 'Paid live classes are temporarily paused — back soon. You can still go live for free.'
    when coalesce(p_is_paid, false) and coalesce((select status from live_host_requests where user_id = p_user
                                                  order by created_at desc, id desc limit 1), '') <> 'approved'
      then 'Paid classes need Velrotra''s approval first'
  end;
  return jsonb_build_object('allowed', v_reason is null, 'reason', coalesce(v_reason, ''), 'status', v_st);
end $$;
revoke execute on function public.live_plan_status(uuid), public.live_start_check(uuid, boolean) from public, anon, authenticated;

-- rpc get_subscription_status(p_user_id): the caller's plan (not subscribed unless a subscriptions row says so).
create or replace function public.get_subscription_status(p_user_id uuid) returns jsonb
language sql security definer set search_path = public as $$
  select public.live_plan_status(public.require_self(p_user_id))
$$;
-- rpc can_start_live_class(p_user_id, p_is_paid): {allowed, reason, status} for the caller.
create or replace function public.can_start_live_class(p_user_id uuid, p_is_paid boolean) returns jsonb
language sql security definer set search_path = public as $$
  select public.live_start_check(public.require_self(p_user_id), p_is_paid)
$$;

-- Creating a class: the gate again, the plan's minimum and maximum ticket price, the plan's limits.
create or replace function public.live_classes_before_insert() returns trigger
language plpgsql security definer set search_path = public as $$
declare v jsonb; v_st jsonb; v_min numeric;
begin
  if auth.role() is distinct from 'authenticated' then return new; end if;  -- the service role seeds freely
  v := live_start_check(new.host_id, new.is_paid);
  if not (v ->> 'allowed')::boolean then raise exception using errcode = '42501', message = v ->> 'reason'; end if;
  v_st := v -> 'status';
  if new.is_paid then
    v_min := coalesce((select min_ticket_price from creator_challenge_tiers where plan = v_st ->> 'plan'), 0);
    if coalesce(new.ticket_price, 0) <= 0 or new.ticket_price < v_min then
      raise exception 'Ticket price must be at least ₦% for your %', v_min, v_st ->> 'display_name';
    end if;
    if new.ticket_price > 100000 then raise exception 'Ticket price can''t exceed ₦100,000'; end if;
  else
    new.ticket_price := 0;
  end if;
  new.duration_limit_minutes := least(coalesce(nullif(new.duration_limit_minutes, 0), 1000000), (v_st ->> 'max_duration_minutes')::int);
  new.max_viewers_limit := least(coalesce(nullif(new.max_viewers_limit, 0), 1000000), (v_st ->> 'max_viewers')::int);
  new.status := 'live'; new.started_at := now(); new.ended_at := null;
  new.viewer_count := 0; new.peak_viewers := 0; new.like_count := 0; new.comment_count := 0;
  return new;
end $$;
drop trigger if exists live_classes_before_insert on public.live_classes;
create trigger live_classes_before_insert before insert on public.live_classes
  for each row execute function public.live_classes_before_insert();

-- viewer_count = viewers in the room now; peak_viewers follows it.
create or replace function public.live_recount_viewers(p_class uuid) returns integer
language sql security definer set search_path = public as $$
  update public.live_classes c set
    viewer_count = n.cnt, peak_viewers = greatest(c.peak_viewers, n.cnt)
  from (select count(*)::int as cnt from public.live_class_participants p join public.live_classes c2 on c2.id = p.live_class_id
         where p.live_class_id = p_class and p.left_at is null and not p.kicked and p.user_id <> c2.host_id) n
  where c.id = p_class returning c.viewer_count
$$;
-- The class for a host-only RPC (p_host_id must be the caller and the class's host).
create or replace function public.live_hosted_class(p_host uuid, p_class uuid) returns public.live_classes
language plpgsql stable security definer set search_path = public as $$
declare v_c live_classes;
begin
  select * into v_c from live_classes where id = p_class and host_id = require_self(p_host);
  if v_c.id is null then raise exception using errcode = '42501', message = 'Only the host can do that'; end if;
  return v_c;
end $$;
revoke execute on function public.live_recount_viewers(uuid), public.live_hosted_class(uuid, uuid) from public, anon, authenticated;

-- rpc submit_live_host_request(...): asks to host paid classes (one open request at a time).
create or replace function public.submit_live_host_request(p_user_id uuid, p_phone_number text, p_whatsapp_number text,
                                                           p_age integer, p_selfie_url text) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_self(p_user_id); v_last text;
begin
  select status into v_last from live_host_requests where user_id = v_uid order by created_at desc, id desc limit 1;
  if v_last = 'pending' then return jsonb_build_object('success', false, 'error', 'Your request is already under review'); end if;
  if v_last = 'approved' then return jsonb_build_object('success', false, 'error', 'You are already approved to host paid classes'); end if;
  if coalesce(trim(p_phone_number), '') = '' then return jsonb_build_object('success', false, 'error', 'Enter your phone number'); end if;
  if p_age is null or p_age not between 13 and 120 then return jsonb_build_object('success', false, 'error', 'Enter a valid age'); end if;
  if coalesce(trim(p_selfie_url), '') = '' then return jsonb_build_object('success', false, 'error', 'A selfie is required'); end if;
  insert into live_host_requests (user_id, phone_number, whatsapp_number, age, selfie_url)
  values (v_uid, trim(p_phone_number), nullif(trim(p_whatsapp_number), ''), p_age, p_selfie_url);
  return jsonb_build_object('success', true, 'status', 'pending');
end $$;

-- rpc record_live_stream_start(p_user_id): logs a stream start; answers this month's count.
create or replace function public.record_live_stream_start(p_user_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_self(p_user_id);
begin
  insert into live_stream_starts (user_id) values (v_uid);
  return jsonb_build_object('success', true, 'streams_used',
    (select count(*) from live_stream_starts where user_id = v_uid and created_at >= date_trunc('month', now())));
end $$;

-- rpc invite_user_to_live_class(p_host_id, p_live_class_id, p_invited_user_id): the host invites
-- (up to the class's max viewers) and the invitee gets a live_invite notification.
create or replace function public.invite_user_to_live_class(p_host_id uuid, p_live_class_id uuid, p_invited_user_id uuid)
returns jsonb language plpgsql security definer set search_path = public as $$
declare v_c live_classes := live_hosted_class(p_host_id, p_live_class_id);
begin
  if v_c.status <> 'live' then return jsonb_build_object('success', false, 'error', 'This class has ended'); end if;
  if p_invited_user_id = v_c.host_id or not exists (select 1 from users where id = p_invited_user_id and not banned) then
    return jsonb_build_object('success', false, 'error', 'Can''t invite that person');
  end if;
  if exists (select 1 from live_class_invites where live_class_id = v_c.id and invited_user_id = p_invited_user_id) then
    return jsonb_build_object('success', true, 'already', true);
  end if;
  if v_c.max_viewers_limit > 0 and (select count(*) from live_class_invites where live_class_id = v_c.id) >= v_c.max_viewers_limit then
    return jsonb_build_object('success', false, 'error', format('You''ve reached your plan''s limit of %s people', v_c.max_viewers_limit));
  end if;
  insert into live_class_invites (live_class_id, invited_user_id, invited_by) values (v_c.id, p_invited_user_id, v_c.host_id);
  perform notify_user(p_invited_user_id, v_c.host_id, 'live_invite', display_name(v_c.host_id) || ' invited you to a live class',
                      v_c.topic, jsonb_build_object('ref_live_class_id', v_c.id));
  return jsonb_build_object('success', true);
end $$;

-- rpc purchase_live_ticket(p_user_id, p_live_class_id): pays a paid class's ticket from the
-- caller's wallet - only with payments on and a balance that covers the price; the host is
-- credited the price minus the platform fee.
create or replace function public.purchase_live_ticket(p_user_id uuid, p_live_class_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare
  v_uid uuid := require_self(p_user_id); v_c live_classes; v_w wallets;
  v_fee numeric; v_earn numeric; v_ticket bigint; v_bal numeric; v_host_bal numeric;
begin
  select * into v_c from live_classes where id = p_live_class_id;
  if v_c.id is null then return jsonb_build_object('success', false, 'error', 'Class not found'); end if;
  if v_c.status <> 'live' then return jsonb_build_object('success', false, 'error', 'This class has ended'); end if;
  if not v_c.is_paid or v_c.host_id = v_uid then return jsonb_build_object('success', false, 'error', 'No ticket is needed for this class'); end if;
  select id into v_ticket from live_class_tickets where live_class_id = v_c.id and user_id = v_uid;
  if v_ticket is not null then return jsonb_build_object('success', true, 'already', true, 'ticket_id', v_ticket); end if;
  if not payments_enabled() then return jsonb_build_object('success', false, 'error', 'Payments are temporarily paused — back soon.'); end if;
  if v_c.visibility = 'invite_only' and not exists (select 1 from live_class_invites where live_class_id = v_c.id and invited_user_id = v_uid) then
    return jsonb_build_object('success', false, 'error', 'This class is invite-only');
  end if;
  select * into v_w from wallets where user_id = v_uid for update;
  if v_w.user_id is null then return jsonb_build_object('success', false, 'error', 'Wallet not found'); end if;
  if v_w.frozen then return jsonb_build_object('success', false, 'error', 'Your wallet is frozen'); end if;
  if v_w.balance < v_c.ticket_price then
    return jsonb_build_object('success', false, 'error', 'Insufficient balance — open your Wallet to add funds, then come back');
  end if;
  v_fee := live_ticket_fee(v_c.ticket_price); v_earn := v_c.ticket_price - v_fee;
  update wallets set balance = balance - v_c.ticket_price, total_sent = total_sent + v_c.ticket_price
   where user_id = v_uid returning balance into v_bal;
  perform ensure_wallet(v_c.host_id);
  update wallets set balance = balance + v_earn, total_received = total_received + v_earn
   where user_id = v_c.host_id returning balance into v_host_bal;
  insert into live_class_tickets (live_class_id, user_id, price, host_earning, platform_fee)
  values (v_c.id, v_uid, v_c.ticket_price, v_earn, v_fee) returning id into v_ticket;
  insert into wallet_transactions (user_id, type, amount, counterparty_name, note, reference, balance_after) values
    (v_uid, 'transfer_out', v_c.ticket_price, display_name(v_c.host_id), 'Live class ticket: ' || v_c.topic, 'LCT-' || v_ticket, v_bal),
    (v_c.host_id, 'live_ticket', v_earn, display_name(v_uid), 'Ticket sold: ' || v_c.topic, 'LCT-' || v_ticket, v_host_bal);
  perform notify_user(v_c.host_id, v_uid, 'live_ticket_sold', display_name(v_uid) || ' bought a ticket to your class',
                      v_c.topic, jsonb_build_object('ref_live_class_id', v_c.id));
  return jsonb_build_object('success', true, 'ticket_id', v_ticket, 'price', v_c.ticket_price, 'host_earning', v_earn,
                            'platform_fee', v_fee, 'balance', v_bal);
end $$;

-- rpc join_live_class_as_viewer(p_user_id, p_live_class_id): enters the room (live class, not
-- kicked, invited for invite-only, a ticket for paid, room not full); answers viewer_count.
create or replace function public.join_live_class_as_viewer(p_user_id uuid, p_live_class_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_self(p_user_id); v_c live_classes; v_p live_class_participants; v_n integer;
begin
  select * into v_c from live_classes where id = p_live_class_id;
  if v_c.id is null then return jsonb_build_object('success', false, 'error', 'Class not found'); end if;
  if v_c.status <> 'live' then return jsonb_build_object('success', false, 'error', 'This class has ended'); end if;
  if v_c.host_id = v_uid then return jsonb_build_object('success', true, 'viewer_count', v_c.viewer_count); end if;
  select * into v_p from live_class_participants where live_class_id = v_c.id and user_id = v_uid;
  if coalesce(v_p.kicked, false) then return jsonb_build_object('success', false, 'error', 'You were removed from this class'); end if;
  if v_c.visibility = 'invite_only' and not exists (select 1 from live_class_invites where live_class_id = v_c.id and invited_user_id = v_uid) then
    return jsonb_build_object('success', false, 'error', 'This class is invite-only');
  end if;
  if v_c.is_paid and not exists (select 1 from live_class_tickets where live_class_id = v_c.id and user_id = v_uid) then
    return jsonb_build_object('success', false, 'error', 'Buy a ticket to join this class');
  end if;
  if v_c.max_viewers_limit > 0 and (v_p.user_id is null or v_p.left_at is not null)
     and (select count(*) from live_class_participants where live_class_id = v_c.id and left_at is null and not kicked
            and user_id <> v_c.host_id) >= v_c.max_viewers_limit then
    return jsonb_build_object('success', false, 'error', 'This class is full');
  end if;
  insert into live_class_participants (live_class_id, user_id) values (v_c.id, v_uid)
  on conflict (live_class_id, user_id) do update set left_at = null,
    joined_at = case when live_class_participants.left_at is null then live_class_participants.joined_at else now() end;
  update live_class_invites set status = 'accepted' where live_class_id = v_c.id and invited_user_id = v_uid;
  v_n := live_recount_viewers(v_c.id);
  return jsonb_build_object('success', true, 'viewer_count', v_n);
end $$;

-- rpc leave_live_class_viewer(p_user_id, p_live_class_id): leaves the room (hand down, mic off).
create or replace function public.leave_live_class_viewer(p_user_id uuid, p_live_class_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_self(p_user_id);
begin
  update live_class_participants set left_at = now(), hand_raised = false, hand_raised_at = null, speaker_status = 'none'
   where live_class_id = p_live_class_id and user_id = v_uid and left_at is null;
  return jsonb_build_object('success', true, 'viewer_count', coalesce(live_recount_viewers(p_live_class_id), 0));
end $$;

-- rpc reconcile_live_class_ghost_viewers(p_live_class_id): the host recounts the room - kicked
-- viewers and everyone in an ended class count as gone (the stand-in has no presence feed).
create or replace function public.reconcile_live_class_ghost_viewers(p_live_class_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_c live_classes := live_hosted_class(require_uid(), p_live_class_id);
begin
  update live_class_participants set left_at = now(), hand_raised = false, speaker_status = 'none'
   where live_class_id = v_c.id and left_at is null and (kicked or v_c.status <> 'live');
  return jsonb_build_object('success', true, 'viewer_count', live_recount_viewers(v_c.id));
end $$;

-- rpc like_live_class(p_user_id, p_live_class_id): one more like (taps add up).
create or replace function public.like_live_class(p_user_id uuid, p_live_class_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_self(p_user_id); v_n integer;
begin
  update live_classes set like_count = like_count + 1 where id = p_live_class_id and status = 'live' returning like_count into v_n;
  if v_n is null then return jsonb_build_object('success', false, 'error', 'This class has ended'); end if;
  return jsonb_build_object('success', true, 'like_count', v_n);
end $$;

-- rpc increment_live_class_comment_count(p_live_class_id): comment_count follows the comments.
create or replace function public.increment_live_class_comment_count(p_live_class_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_n integer; v_uid uuid := require_uid();
begin
  update live_classes set comment_count = (select count(*) from live_class_comments where live_class_id = p_live_class_id)
   where id = p_live_class_id returning comment_count into v_n;
  return jsonb_build_object('success', v_n is not null, 'comment_count', v_n);
end $$;

-- rpc toggle_raise_hand(p_user_id, p_live_class_id, p_raise): a viewer in the room raises or lowers a hand.
create or replace function public.toggle_raise_hand(p_user_id uuid, p_live_class_id uuid, p_raise boolean) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_self(p_user_id);
begin
  update live_class_participants set hand_raised = coalesce(p_raise, false),
         hand_raised_at = case when p_raise then now() end,
         speaker_status = case when p_raise and speaker_status = 'declined' then 'none' else speaker_status end
   where live_class_id = p_live_class_id and user_id = v_uid and left_at is null and not kicked;
  if not found then return jsonb_build_object('success', false, 'error', 'Join the class first'); end if;
  return jsonb_build_object('success', true, 'hand_raised', coalesce(p_raise, false));
end $$;

-- rpc respond_to_hand_raise(p_host_id, p_live_class_id, p_user_id, p_status): the host approves
-- (the viewer may speak) or declines a raised hand.
create or replace function public.respond_to_hand_raise(p_host_id uuid, p_live_class_id uuid, p_user_id uuid, p_status text)
returns jsonb language plpgsql security definer set search_path = public as $$
declare v_c live_classes := live_hosted_class(p_host_id, p_live_class_id);
begin
  if p_status not in ('approved', 'declined') then return jsonb_build_object('success', false, 'error', 'Unknown answer'); end if;
  update live_class_participants set speaker_status = p_status, hand_raised = false, hand_raised_at = null
   where live_class_id = v_c.id and user_id = p_user_id and left_at is null and not kicked;
  if not found then return jsonb_build_object('success', false, 'error', 'That student has left the class'); end if;
  return jsonb_build_object('success', true);
end $$;

-- rpc mute_speaker(p_host_id, p_live_class_id, p_user_id): the host turns a speaker's mic off.
create or replace function public.mute_speaker(p_host_id uuid, p_live_class_id uuid, p_user_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_c live_classes := live_hosted_class(p_host_id, p_live_class_id);
begin
  update live_class_participants set speaker_status = 'muted', hand_raised = false
   where live_class_id = v_c.id and user_id = p_user_id and speaker_status = 'approved';
  if not found then return jsonb_build_object('success', false, 'error', 'That student isn''t speaking'); end if;
  return jsonb_build_object('success', true);
end $$;

-- rpc kick_live_class_viewer(p_host_id, p_live_class_id, p_user_id): the host removes a viewer
-- (they can't rejoin, comment or get a room token).
create or replace function public.kick_live_class_viewer(p_host_id uuid, p_live_class_id uuid, p_user_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_c live_classes := live_hosted_class(p_host_id, p_live_class_id);
begin
  if p_user_id = v_c.host_id then return jsonb_build_object('success', false, 'error', 'You can''t remove yourself'); end if;
  insert into live_class_participants (live_class_id, user_id, left_at, kicked) values (v_c.id, p_user_id, now(), true)
  on conflict (live_class_id, user_id) do update set kicked = true, left_at = now(), hand_raised = false, speaker_status = 'none';
  return jsonb_build_object('success', true, 'viewer_count', live_recount_viewers(v_c.id));
end $$;

-- rpc reset_my_mic(p_user_id, p_live_class_id): a speaker whose mic time ran out goes back to listening.
create or replace function public.reset_my_mic(p_user_id uuid, p_live_class_id uuid) returns jsonb
language plpgsql security definer set search_path = public as $$
declare v_uid uuid := require_self(p_user_id);
begin
  update live_class_participants set speaker_status = 'none', hand_raised = false, hand_raised_at = null
   where live_class_id = p_live_class_id and user_id = v_uid;
  return jsonb_build_object('success', true);
end $$;

-- == push ==
-- Device push tokens (PushSetup upserts with on_conflict=token). A token moves to whoever signs in
-- on that device: the insert trigger drops another member's row for the same token first.
create table if not exists public.push_tokens (
  id          bigint generated by default as identity primary key,
  user_id     uuid not null references public.users (id) on delete cascade,
  token       text not null unique,
  platform    text not null default 'android',
  created_at  timestamptz not null default now(),
  updated_at  timestamptz not null default now()
);
alter table public.push_tokens enable row level security;
revoke all on public.push_tokens from anon;
drop policy if exists "push_tokens: owner only" on public.push_tokens;
create policy "push_tokens: owner only" on public.push_tokens for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create or replace function public.push_tokens_claim() returns trigger
language plpgsql security definer set search_path = public as $$
begin
  if new.user_id = auth.uid() then delete from push_tokens where token = new.token and user_id <> new.user_id; end if;
  new.updated_at := now();
  return new;
end $$;
drop trigger if exists push_tokens_claim on public.push_tokens;
create trigger push_tokens_claim before insert on public.push_tokens for each row execute function public.push_tokens_claim();
drop trigger if exists push_tokens_touch on public.push_tokens;
create trigger push_tokens_touch before update on public.push_tokens for each row execute function public.touch_updated_at();
-- Every RPC in this schema needs a signed-in member (or the service role): none runs for anon.
revoke execute on all functions in schema public from public, anon;
