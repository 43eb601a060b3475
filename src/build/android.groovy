// The Android part of the Maven build, run by gmavenplus in `initialize`:
//  1. resolves the AARs named in the pom properties aar.main and aar.test with Maven's own resolver,
//     Gradle style (the newest version of a module wins; an AndroidX POM's dependencyManagement
//     entries of its own group count as minimum versions; the pom's dependencyManagement pins; what
//     Maven resolved itself keeps Maven's version);
//  2. unpacks them under target/aars, with the attributes and items that Debian's aapt (Android 10)
//     does not know stripped from their resources and manifests;
//  3. merges the manifests, runs aapt once over the app's and the libraries' resources, checks that
//     the resource table gives R.java's ids, and writes one R class per library package;
//  4. hands the class paths on as properties (android.compile.classpath, android.test.classpath,
//     android.test.extra) and writes Robolectric's test_config.properties.
import groovy.xml.XmlUtil
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException

final String ANDROID_NS = 'http://schemas.android.com/apk/res/android'
final String TOOLS_NS = 'http://schemas.android.com/tools'
final File FRAMEWORK = new File('/usr/share/android-framework-res/framework-res.apk')

def repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def props = project.properties
File base = project.basedir
File target = new File(project.build.directory)
File work = new File(target, 'android')
work.mkdirs()
String appPackage = props['android.package']

if (!FRAMEWORK.isFile()) throw new IllegalStateException("$FRAMEWORK is missing: apt-get install aapt android-framework-res")

// ---- 1. resolve ------------------------------------------------------------------------------
def parseList = { String text ->
    (text ?: '').readLines()*.trim().findAll { it }.collect { line ->
        def p = line.split(':')
        [ga: "${p[0]}:${p[1]}".toString(), v: p.length > 2 ? p[2] : null]
    }
}
def pins = [:]
project.dependencyManagement?.dependencies?.each { pins["${it.groupId}:${it.artifactId}".toString()] = it.version }
def mavenOwn = [] as Set
project.artifacts.each { mavenOwn << "${it.groupId}:${it.artifactId}".toString() }
def isMavens = { String ga -> ga in mavenOwn || "$ga-jvm".toString() in mavenOwn }

def cleanVersion = { String v ->
    v = v?.trim()
    if (!v) return null
    if (v[0] in ['[', '(']) v = v.substring(1, v.length() - 1).split(',', -1).find { it.trim() }?.trim()
    v
}
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }

def mainRoots = parseList(props['aar.main'])
def testRoots = parseList(props['aar.test'])
def roots = (mainRoots + testRoots).collect { r -> [ga: r.ga, v: r.v ?: pins[r.ga]] }
roots.each { if (!it.v) throw new IllegalStateException("no version for ${it.ga}") }
def rootGAs = roots*.ga as Set

def descriptors = [:]
def descriptor = { String ga, String v ->
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        def (g, a) = ga.split(':')
        repoSystem.readArtifactDescriptor(repoSession,
                new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
    }
}
def usedDeps = { res ->
    res.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }
}

def best = [:], minimum = [:]
def queue = new ArrayDeque<String>()
def offer = { String ga, String v ->
    if (!v || (isMavens(ga) && !(ga in rootGAs))) return
    if (pins[ga]) v = pins[ga]
    else if (minimum[ga] && newer(minimum[ga], v)) v = minimum[ga]
    if (newer(v, best[ga])) { best[ga] = v; queue << ga }
}
roots.each { offer(it.ga, it.v) }
while (queue) {
    String ga = queue.poll()
    def res = descriptor(ga, best[ga])
    String group = ga.split(':')[0]
    res.managedDependencies.each { d ->
        def dga = "${d.artifact.groupId}:${d.artifact.artifactId}".toString()
        def dv = cleanVersion(d.artifact.version)
        if (d.artifact.groupId == group && dv && newer(dv, minimum[dga])) {
            minimum[dga] = dv
            if (best.containsKey(dga)) offer(dga, dv)
        }
    }
    usedDeps(res).each { d ->
        offer("${d.artifact.groupId}:${d.artifact.artifactId}".toString(), cleanVersion(d.artifact.version))
    }
}
def closure = { List rs ->
    def seen = new LinkedHashSet<String>()
    def todo = new ArrayDeque<String>(rs*.ga)
    while (todo) {
        String ga = todo.poll()
        if (!best.containsKey(ga) || !seen.add(ga)) continue
        usedDeps(descriptor(ga, best[ga])).each { todo << "${it.artifact.groupId}:${it.artifact.artifactId}".toString() }
    }
    seen
}
def mainSet = closure(mainRoots)
def allSet = closure(mainRoots + testRoots)
new File(work, 'resolved.txt').text = allSet.collect { "$it:${best[it]}${it in mainSet ? '' : ' (test)'}" }.sort().join('\n') + '\n'

def fetch = { String ga, String v, String ext ->
    def (g, a) = ga.split(':')
    try {
        repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
    } catch (ArtifactResolutionException ignored) {
        null
    }
}

// ---- 2. unpack and strip what aapt v1 does not know ------------------------------------------
File attrCache = new File(work, 'framework-attrs.txt')
if (!attrCache.isFile()) {
    def out = ['aapt', 'dump', 'resources', FRAMEWORK.path].execute().text
    attrCache.text = (out =~ /android:attr\/([A-Za-z0-9_]+)/).collect { it[1] }.unique().join('\n')
}
def knownAttrs = attrCache.readLines() as Set

def stripXml = { String xml ->
    xml = xml.replaceAll(/(?s)<item\s+name="android:([A-Za-z0-9_]+)"[^>]*?(\/>|>.*?<\/item>)/) { all, n, rest -> n in knownAttrs ? all : '' }
    xml = xml.replaceAll(/<attr\s+name="android:([A-Za-z0-9_]+)"\s*\/>/) { all, n -> n in knownAttrs ? all : '' }
    xml = xml.replaceAll(/\s+android:([A-Za-z0-9_]+)="[^"]*"/) { all, n -> n in knownAttrs ? all : '' }
    xml = xml.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    xml.replaceAll(/(?s)<macro\b.*?<\/macro>/, '')
}

def libs = []   // [ga, dir or jar, main]
File aarRoot = new File(target, 'aars')
allSet.each { String ga ->
    String v = best[ga]
    File aar = fetch(ga, v, 'aar')
    if (aar == null) {
        File jar = fetch(ga, v, 'jar')
        if (jar != null) libs << [ga: ga, jars: [jar], main: ga in mainSet]
        return
    }
    File dir = new File(aarRoot, "${ga.replace(':', '_')}-$v")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.isFile()) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                boolean keep = e.name in ['classes.jar', 'AndroidManifest.xml', 'R.txt'] ||
                        e.name.startsWith('res/') || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))
                if (!keep) return
                File f = new File(dir, e.name)
                f.parentFile.mkdirs()
                if (e.name.endsWith('.xml')) f.text = stripXml(zip.getInputStream(e).getText('UTF-8'))
                else f.bytes = zip.getInputStream(e).bytes
            }
        }
        stamp.text = v
    }
    def jars = []
    if (new File(dir, 'classes.jar').isFile()) jars << new File(dir, 'classes.jar')
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { jars << it }
    libs << [ga: ga, jars: jars, main: ga in mainSet, dir: dir]
}

// ---- 3. manifest, aapt, R classes -------------------------------------------------------------
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def parseXml = { File f -> dbf.newDocumentBuilder().parse(f) }
def appDoc = parseXml(new File(base, 'src/main/AndroidManifest.xml'))
def appRoot = appDoc.documentElement
def appApplication = appRoot.getElementsByTagName('application').item(0)
def childrenOf = { node -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }.findAll { it.nodeType == 1 } }
def nameOf = { el -> el.getAttributeNS(ANDROID_NS, 'name') }
def findChild = { parent, el ->
    childrenOf(parent).find { it.tagName == el.tagName && nameOf(it) && nameOf(it) == nameOf(el) }
}
def mergeInto
mergeInto = { parent, el ->
    def existing = findChild(parent, el)
    if (existing == null) {
        parent.appendChild(appDoc.importNode(el, true))
    } else {
        childrenOf(el).each { mergeInto(existing, it) }
    }
}
libs.findAll { it.dir && new File(it.dir, 'AndroidManifest.xml').isFile() }.each { lib ->
    def root = parseXml(new File(lib.dir, 'AndroidManifest.xml')).documentElement
    childrenOf(root).each { el ->
        if (el.tagName in ['permission', 'uses-permission', 'uses-permission-sdk-23']) mergeInto(appRoot, el)
        if (el.tagName == 'application') childrenOf(el).each { mergeInto(appApplication, it) }
    }
}
// tools: attributes and elements are for the Gradle merger only.
def dropTools
dropTools = { el ->
    (0..<el.attributes.length).collect { el.attributes.item(it) }
            .findAll { it.namespaceURI == TOOLS_NS || it.nodeName == 'xmlns:tools' }
            .each { el.removeAttributeNode(it) }
    childrenOf(el).each { dropTools(it) }
}
dropTools(appRoot)
File manifest = new File(work, 'AndroidManifest.xml')
manifest.text = stripXml(XmlUtil.serialize(appRoot).replace('${applicationId}', appPackage))

File apk = new File(work, 'resources.ap_')
File symbols = new File(work, 'symbols')
symbols.mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', FRAMEWORK.path, '-S', new File(base, 'src/main/res').path]
libs.findAll { it.dir && new File(it.dir, 'res').isDirectory() }.each { cmd += ['-S', new File(it.dir, 'res').path] }
cmd += ['-m', '-J', symbols.path, '-F', apk.path, '--output-text-symbols', symbols.path]
def proc = cmd.execute()
def aaptOut = new StringBuilder(), aaptErr = new StringBuilder()
proc.waitForProcessOutput(aaptOut, aaptErr)
if (proc.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$aaptErr")

// R.txt lines: "int type name value" or "int[] styleable name { a, b }"
def table = [:]
new File(symbols, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) table["${m[0][2]}/${m[0][3]}".toString()] = [kind: m[0][1], value: m[0][4]]
}

// The hand-written R.java keeps its ids: the resource table must give exactly those.
def rJava = new File(base, 'src/main/java/' + appPackage.replace('.', '/') + '/R.java').text
def wrong = []
String type = null
rJava.eachLine { line ->
    def c = line =~ /class (\w+) \{/
    if (c) type = c[0][1]
    def f = line =~ /int (\w+) = (0x[0-9a-fA-F]+);/
    if (f && type != 'R') {
        def entry = table["$type/${f[0][1]}".toString()]
        if (entry == null || Long.decode(entry.value) != Long.decode(f[0][2])) {
            wrong << "R.$type.${f[0][1]}: R.java ${f[0][2]}, resources ${entry?.value ?: 'missing'}"
        }
    }
}
if (wrong) throw new IllegalStateException("R.java and the resources disagree (src/main/res/values/public.xml):\n" + wrong.join('\n'))

File rOut = new File(target, 'generated-sources/r')
rOut.deleteDir()
def perPackage = [:].withDefault { [:].withDefault { new TreeMap() } }
libs.findAll { it.dir && new File(it.dir, 'R.txt').isFile() }.each { lib ->
    String pkg = parseXml(new File(lib.dir, 'AndroidManifest.xml')).documentElement.getAttribute('package')
    if (!pkg || pkg == appPackage) return
    new File(lib.dir, 'R.txt').eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (!m) return
        def (kind, t, n, v) = [m[0][1], m[0][2], m[0][3], m[0][4]]
        def merged = table["$t/$n".toString()]
        String value = merged?.value ?: (kind == 'int' ? '0' : '{ }')
        perPackage[pkg][t][n] = "public static ${kind} ${n} = ${value};"
    }
}
perPackage.each { String pkg, types ->
    File f = new File(rOut, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
        w << "package $pkg;\n\npublic final class R {\n"
        types.each { t, fields ->
            w << "    public static final class $t {\n"
            fields.values().each { w << "        $it\n" }
            w << "    }\n"
        }
        w << "}\n"
    }
}

// ---- 4. class paths and Robolectric's config ------------------------------------------------
File config = new File(work, 'test-config')
File configFile = new File(config, 'com/android/tools/test_config.properties')
configFile.parentFile.mkdirs()
configFile.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=${appPackage}\n"

def mainJars = libs.findAll { it.main }.collectMany { it.jars }*.absolutePath
def allJars = libs.collectMany { it.jars }*.absolutePath
props['android.compile.classpath'] = (project.compileClasspathElements + mainJars).join(',')
props['android.test.classpath'] = (project.testClasspathElements + allJars + [config.absolutePath]).join(',')
props['android.test.extra'] = (allJars + [config.absolutePath]).join(',')
log.info("Android: ${libs.size()} libraries, ${perPackage.size()} R classes, resources in $apk")
