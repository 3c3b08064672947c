#!/usr/bin/env bash
# Smoke check (run by hand) of the local Supabase/Cloudinary stand-in, not the real service.
set -euo pipefail; cd "$(dirname "$0")"
export PORT=${PORT:-54391} PGPORT=${PGPORT:-54392} B=$(../backend.sh start); trap '../backend.sh stop' EXIT
export A=$(grep -o "ANON_KEY || '[^']*'" server.js | cut -d"'" -f2)
node - <<'EOF'
const WS=require('./node_modules/ws'),{A,B}=process.env,E='s@x.org';let n=0,T,U;
const ok=(c,m)=>{if(!c)throw Error(m);n++};
const f=async(m,p,b,pr)=>{const r=await fetch(B+p,{method:m,body:b&&JSON.stringify(b),headers:{apikey:A,
 Authorization:'Bearer '+(T||A),'Content-Type':'application/json',Prefer:pr||''}});const t=await r.text();return{s:r.status,j:t&&JSON.parse(t)}};
const ws=(c)=>new Promise(ok=>{const w=new WS(`${B.replace('http','ws')}/realtime/v1/websocket?apikey=${A}&vsn=1.0.0`);w.m=[];
 w.on('message',d=>w.m.push(JSON.parse(d)));w.on('open',()=>{w.send(JSON.stringify({topic:'realtime:t',event:'phx_join',
 payload:{config:c,access_token:T},ref:'1'}));setTimeout(()=>ok(w),300)})});
(async()=>{let r=await f('POST','/auth/v1/signup',{email:E,password:'secret1'});const s=r.j;T=s.access_token;U=s.user.id;ok(T,'signup');
 ok((await f('POST','/auth/v1/signup',{email:E,password:'secret1'})).s==422,'dup signup');
 r=await f('POST','/rest/v1/schools',{name:'Kings'},'return=representation');
 r=await f('POST','/rest/v1/users',{id:U,name:'Sam Smoke',school_id:r.j[0].id},'return=representation');ok(r.j[0].initials=='SS','insert');
 r=await f('GET',`/rest/v1/users?select=id,sc:schools(name)&id=in.(${U})&name=ilike.*smoke*&or=(banned.is.true,and(disabled.eq.false,role.neq.admin))&order=name.desc&limit=5`);
 ok(r.j[0].sc.name=='Kings','filters+embed');
 ok((await f('GET','/rest/v1/schools?select=users(name)')).j[0].users[0].name=='Sam Smoke','one-to-many');
 ok((await f('POST','/rest/v1/rpc/get_my_user_row',{})).j[0].email==E,'rpc');
 ok((await f('POST','/rest/v1/users',{id:U})).j.code=='23505','23505');
 ok((await f('POST','/rest/v1/users?on_conflict=id',{id:U,bio:'u'},'resolution=merge-duplicates,return=representation')).j[0].bio=='u','upsert');
 ok((await f('POST','/auth/v1/token?grant_type=refresh_token',{refresh_token:s.refresh_token})).s==200,'refresh');
 ok((await f('POST','/auth/v1/token?grant_type=refresh_token',{refresh_token:s.refresh_token})).s==400,'rotated');
 await f('POST','/auth/v1/recover',{email:E});const mail=await(await fetch(B+'/_stub/mail?email='+E)).json();
 ok((await f('POST','/auth/v1/verify',{type:'recovery',email:E,token:mail[0].token})).j.access_token,'verify');
 const fd=new FormData();fd.append('upload_preset','x');fd.append('folder','chat/'+U);fd.append('file',new Blob(['hi'],{type:'image/png'}),'a.png');
 r=await(await fetch(B+'/cloudinary/v1_1/demo/auto/upload',{method:'POST',body:fd})).json();
 ok(await(await fetch(r.secure_url.replace('/upload/','/upload/w_400,c_limit/'))).text()=='hi','upload+get');
 const w1=await ws({postgres_changes:[{event:'UPDATE',schema:'public',table:'users',filter:'id=eq.'+U}]}),w2=await ws({});
 await f('PATCH','/rest/v1/users?id=eq.'+U,{bio:'x'.repeat(9000)});
 w2.send(JSON.stringify({topic:'realtime:t',event:'broadcast',payload:{type:'broadcast',event:'typing',payload:{}},ref:'2'}));
 await new Promise(r=>setTimeout(r,500));
 ok(w1.m.some(m=>m.event=='postgres_changes'&&m.payload.data.record.bio.length==9000),'realtime');
 ok(w1.m.some(m=>m.event=='broadcast')&&!w2.m.some(m=>m.event=='broadcast'),'broadcast');
 console.log(`smoke: ${n} passed, 0 failed`);process.exit(0)})().catch(e=>{console.error('smoke FAILED:',e.message);process.exit(1)});
EOF
