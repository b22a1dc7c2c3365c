#!/usr/bin/env python3
"""Dev-time helper: Gradle-style (highest version wins) closure over Maven poms.
Fetches missing poms through `mvn dependency:get` (the normal Maven client)."""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
REPO = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
def vkey(v):
    return [(0,int(x),'') if x.isdigit() else (1,0,x) for x in re.split(r'[.\-]', v)]
def pom_path(g,a,v): return f"{REPO}/{g.replace('.','/')}/{a}/{v}/{a}-{v}.pom"
def fetch(gavs):
    missing=[x for x in gavs if not os.path.exists(pom_path(*x))]
    for g,a,v in missing:
        subprocess.run(['mvn','-B','-q','dependency:get','-Dtransitive=false',f'-Dartifact={g}:{a}:{v}:pom'],stdout=subprocess.DEVNULL,stderr=subprocess.DEVNULL)
def available(g,a):
    md=f"{REPO}/{g.replace('.','/')}/{a}/maven-metadata-central.xml"
    if not os.path.exists(md):
        subprocess.run(['mvn','-B','-q','dependency:get','-Dtransitive=false',f'-Dartifact={g}:{a}:LATEST:pom'],stdout=subprocess.DEVNULL,stderr=subprocess.DEVNULL)
    if not os.path.exists(md): return []
    return re.findall(r'<version>(.*?)</version>',open(md).read())
def ensure(g,a,v):
    p=pom_path(g,a,v)
    if not os.path.exists(p): fetch([(g,a,v)])
    if os.path.exists(p): return v
    vs=sorted([x for x in available(g,a) if vkey(x)>=vkey(v) and not re.search(r'alpha|beta|rc|dev',x,re.I)],key=vkey)
    if not vs: raise SystemExit(f'no version of {g}:{a} >= {v}')
    print(f'SUBST {g}:{a}:{v} -> {vs[0]}',file=sys.stderr)
    fetch([(g,a,vs[0])]); return vs[0]
def parse(g,a,v):
    p=pom_path(g,a,v)
    t=ET.parse(p).getroot()
    def f(e,n):
        x=e.find(NS+n); return x.text.strip() if x is not None and x.text else None
    pack=f(t,'packaging') or 'jar'
    props={}
    pe=t.find(NS+'properties')
    if pe is not None:
        for c in pe: props[c.tag.replace(NS,'')]=(c.text or '').strip()
    deps=[]
    de=t.find(NS+'dependencies')
    if de is not None:
        for d in de.findall(NS+'dependency'):
            sc=f(d,'scope') or 'compile'
            if sc in ('test','provided','system') or f(d,'optional')=='true': continue
            dv=f(d,'version') or ''
            dv=re.sub(r'\$\{([^}]+)\}',lambda m: props.get(m.group(1), v if m.group(1) in('project.version','pom.version') else m.group(0)),dv)
            dv=dv.strip('[]()').split(',')[0]
            deps.append((f(d,'groupId'),f(d,'artifactId'),dv,sc))
    return pack,deps
force={}
args=[]
for l in sys.argv[1:]:
    if l.startswith('bom='):
        g,a,v=l[4:].split(':'); fetch([(g,a,v)])
        t=open(pom_path(g,a,v)).read()
        for m in re.finditer(r'<dependency>\s*<groupId>(.*?)</groupId>\s*<artifactId>(.*?)</artifactId>\s*<version>(.*?)</version>',t):
            force[(m.group(1),m.group(2))]=m.group(3); force[(m.group(1),m.group(2)+'-android')]=m.group(3)
    elif l.startswith('force='):
        g,a,v=l[6:].split(':'); force[(g,a)]=v
    else: args.append(l)
roots=[l.split(':') for l in args]
best={}; packs={}; edges={}
queue=[tuple(r) for r in roots]
while queue:
    g,a,v=queue.pop()
    k=(g,a)
    if k in force: v=force[k]
    elif (g,'*') in force: v=force[(g,'*')]
    if k in best and vkey(best[k])>=vkey(v): continue
    if not v or '$' in v: print('WARN unresolved version',g,a,v,file=sys.stderr); continue
    v=ensure(g,a,v)
    if k in best and vkey(best[k])>=vkey(v): continue
    best[k]=v
    pack,deps=parse(g,a,v)
    packs[k]=pack; edges[k]=deps
    for dg,da,dv,sc in deps:
        if dg.startswith('org.jetbrains.kotlin') and da in('kotlin-stdlib-common','kotlin-stdlib-jdk7','kotlin-stdlib-jdk8'): continue
        queue.append((dg,da,dv))
# root KMP artifacts: depend on an -android / -jvm sibling -> skip
out=[]
for (g,a),v in sorted(best.items()):
    deps=edges.get((g,a),[])
    if any(dg==g and da in(a+'-android',a+'-jvm') for dg,da,_,_ in deps):
        continue
    out.append((g,a,v,packs.get((g,a),'jar')))
for g,a,v,p in out: print(f"{g}:{a}:{v}:{p}")
