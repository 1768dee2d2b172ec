/* Stand-in for the native library sbml (not rebuilt); see README.
 *
 * A plain markup engine, not the real one: it reads the book's SBML/XML files with a small
 * tag parser into a tree of elements and text, lays the text out in lines (measured with the
 * app's own fonts through FontFactory/Font; objects flow in the lines beside the words and each
 * other, a full line wraps), breaks the lines into pages, and hands the Java
 * wrappers of net.jalsavo.papyrus.sbml their documents, pages, boxes and drawables.
 *
 * Markup it knows: <section> (sections; the document root is one too), block elements
 * (p, div, h1-h6, li, ...), <br>, objects (<object type=..>, <img>, <image>, and any tag with a
 * prefix such as <sbml:image>), <style name=".." prop=".."/> declarations that elements name
 * with style="..", and attributes as properties. Text offsets count every character, a line
 * break after each block and one character per object.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define PKG "net/jalsavo/papyrus/sbml/"

/* ------------------------------------------------------------------------------------------ */
/* properties and styles                                                                      */

typedef struct { char **keys; char **vals; int n, cap; } Props;

static char *xstrdup(const char *s) { size_t n = strlen(s) + 1; char *d = malloc(n); memcpy(d, s, n); return d; }

static const char *props_get(const Props *p, const char *key)
{
    for (int i = 0; i < p->n; i++) if (strcmp(p->keys[i], key) == 0) return p->vals[i];
    return NULL;
}

static void props_set(Props *p, const char *key, const char *val)
{
    for (int i = 0; i < p->n; i++) {
        if (strcmp(p->keys[i], key) == 0) { free(p->vals[i]); p->vals[i] = xstrdup(val); return; }
    }
    if (p->n == p->cap) {
        p->cap = p->cap ? p->cap * 2 : 4;
        p->keys = realloc(p->keys, p->cap * sizeof(char *));
        p->vals = realloc(p->vals, p->cap * sizeof(char *));
    }
    p->keys[p->n] = xstrdup(key); p->vals[p->n] = xstrdup(val); p->n++;
}

static void props_remove(Props *p, const char *key)
{
    for (int i = 0; i < p->n; i++) {
        if (strcmp(p->keys[i], key) == 0) {
            free(p->keys[i]); free(p->vals[i]);
            p->keys[i] = p->keys[p->n - 1]; p->vals[i] = p->vals[p->n - 1]; p->n--;
            return;
        }
    }
}

static void props_free(Props *p)
{
    for (int i = 0; i < p->n; i++) { free(p->keys[i]); free(p->vals[i]); }
    free(p->keys); free(p->vals);
}

typedef struct { char *name; Props props; } Style;

/* ------------------------------------------------------------------------------------------ */
/* documents                                                                                  */

typedef struct Doc Doc;
typedef struct Node {
    char kind;                  /* 'e' element, 't' text */
    char *tag;
    Props props;
    struct Node *parent, **kids;
    int nkids, capkids;
    jchar *raw; int rawlen;     /* text nodes, before offsets are given */
    long offset, volume;
    int section, object, block, depth;
    Doc *doc;
} Node;

struct Doc {
    Node *root;
    jchar *text; long len, cap;
    Style **styles; int nstyles;
    Node **all; int nall, capall;
    int refs;
};

static void node_add(Node *parent, Node *kid)
{
    if (parent->nkids == parent->capkids) {
        parent->capkids = parent->capkids ? parent->capkids * 2 : 4;
        parent->kids = realloc(parent->kids, parent->capkids * sizeof(Node *));
    }
    parent->kids[parent->nkids++] = kid;
    kid->parent = parent;
    kid->doc = parent->doc;
}

static Style *doc_style(Doc *d, const char *name)
{
    if (name) for (int i = 0; i < d->nstyles; i++) if (strcmp(d->styles[i]->name, name) == 0) return d->styles[i];
    return NULL;
}

/* An element's property: its own attribute, else the property of the style it names. */
static const char *node_prop(const Node *n, const char *key)
{
    if (!n || n->kind != 'e') return NULL;
    const char *v = props_get(&n->props, key);
    if (!v) {
        Style *s = doc_style(n->doc, props_get(&n->props, "style"));
        if (s) v = props_get(&s->props, key);
    }
    return v;
}

static const char *node_deep_prop(const Node *n, const char *key)
{
    for (; n; n = n->parent) { const char *v = node_prop(n, key); if (v) return v; }
    return NULL;
}

static Node *node_section(Node *n)
{
    while (n && !n->section) n = n->parent;
    return n;
}

static void node_free(Node *n)
{
    for (int i = 0; i < n->nkids; i++) node_free(n->kids[i]);
    free(n->kids); free(n->tag); free(n->raw); props_free(&n->props); free(n);
}

static void doc_release(Doc *d)
{
    if (!d || --d->refs > 0) return;
    node_free(d->root);
    for (int i = 0; i < d->nstyles; i++) { free(d->styles[i]->name); props_free(&d->styles[i]->props); free(d->styles[i]); }
    free(d->styles); free(d->text); free(d->all); free(d);
}

static Doc *doc_new(void)
{
    Doc *d = calloc(1, sizeof(Doc));
    d->root = calloc(1, sizeof(Node));
    d->root->kind = 'e'; d->root->tag = xstrdup("document"); d->root->section = 1; d->root->block = 1;
    d->root->doc = d;
    d->refs = 1;
    return d;
}

/* ------------------------------------------------------------------------------------------ */
/* the tag parser                                                                             */

static const char *BLOCK_TAGS[] = { "section", "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol",
    "blockquote", "title", "pre", "center", "table", "tr", "hr", "dl", "dt", "dd", NULL };

static int in_list(const char *s, const char **list)
{
    for (int i = 0; list[i]; i++) if (strcmp(s, list[i]) == 0) return 1;
    return 0;
}

static int is_space(jchar c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0xA0 || c == 0x3000; }
static int is_cjk(jchar c) { return c >= 0x2E80; }

/* UTF-16 to UTF-8 (BMP), for names and attribute values. */
static char *to_utf8(const jchar *s, int n)
{
    char *out = malloc(n * 3 + 1), *o = out;
    for (int i = 0; i < n; i++) {
        jchar c = s[i];
        if (c < 0x80) *o++ = (char)c;
        else if (c < 0x800) { *o++ = (char)(0xC0 | (c >> 6)); *o++ = (char)(0x80 | (c & 0x3F)); }
        else { *o++ = (char)(0xE0 | (c >> 12)); *o++ = (char)(0x80 | ((c >> 6) & 0x3F)); *o++ = (char)(0x80 | (c & 0x3F)); }
    }
    *o = 0;
    return out;
}

/* Decodes the entities of s[0..n) into out; returns the decoded length. */
static int decode_entities(const jchar *s, int n, jchar *out)
{
    int k = 0;
    for (int i = 0; i < n; i++) {
        if (s[i] == '&') {
            int j = i + 1;
            while (j < n && j - i < 10 && s[j] != ';') j++;
            if (j < n && s[j] == ';') {
                char name[12]; int m = 0;
                for (int t = i + 1; t < j && m < 11; t++) name[m++] = (char)s[t];
                name[m] = 0;
                jchar c = 0;
                if (strcmp(name, "lt") == 0) c = '<';
                else if (strcmp(name, "gt") == 0) c = '>';
                else if (strcmp(name, "amp") == 0) c = '&';
                else if (strcmp(name, "quot") == 0) c = '"';
                else if (strcmp(name, "apos") == 0) c = '\'';
                else if (strcmp(name, "nbsp") == 0) c = 0xA0;
                else if (name[0] == '#') c = (jchar)(name[1] == 'x' ? strtol(name + 2, NULL, 16) : strtol(name + 1, NULL, 10));
                if (c) { out[k++] = c; i = j; continue; }
            }
        }
        out[k++] = s[i];
    }
    return k;
}

static Node *new_element(char *tag)
{
    Node *n = calloc(1, sizeof(Node));
    n->kind = 'e'; n->tag = tag;
    n->section = (strcmp(tag, "section") == 0 || strcmp(tag, "sbml:section") == 0);
    n->object = !n->section && (strcmp(tag, "object") == 0 || strcmp(tag, "img") == 0 ||
                               strcmp(tag, "image") == 0 || strchr(tag, ':') != NULL);
    n->block = n->section || n->object || in_list(tag, BLOCK_TAGS);
    return n;
}

/* Adds a text node, collapsing white space; white space alone is kept only between inline
 * content. */
static void add_text(Node *cur, const jchar *s, int n)
{
    jchar *buf = malloc((n + 1) * sizeof(jchar));
    int len = decode_entities(s, n, buf), k = 0;
    Node *last = cur->nkids ? cur->kids[cur->nkids - 1] : NULL;
    int space = (last == NULL || last->block || (last->kind == 't' && last->rawlen && last->raw[last->rawlen - 1] == ' '));
    for (int i = 0; i < len; i++) {
        jchar c = buf[i];
        if (is_space(c) && c != 0xA0) {
            if (!space) buf[k++] = ' ';
            space = 1;
        } else {
            buf[k++] = c; space = 0;
        }
    }
    if (k == 0) { free(buf); return; }
    Node *t = calloc(1, sizeof(Node));
    t->kind = 't'; t->raw = buf; t->rawlen = k;
    node_add(cur, t);
}

static int name_char(jchar c) { return c > ' ' && c != '>' && c != '/' && c != '=' && c != '<'; }

static void parse_markup(Doc *d, const jchar *s, int n)
{
    Node *cur = d->root;
    int i = 0;
    while (i < n) {
        if (s[i] != '<') {
            int j = i;
            while (j < n && s[j] != '<') j++;
            add_text(cur, s + i, j - i);
            i = j;
            continue;
        }
        if (i + 3 < n && s[i + 1] == '!' && s[i + 2] == '-' && s[i + 3] == '-') {
            int j = i + 4;
            while (j + 2 < n && !(s[j] == '-' && s[j + 1] == '-' && s[j + 2] == '>')) j++;
            i = j + 3;
            continue;
        }
        if (i + 1 < n && (s[i + 1] == '!' || s[i + 1] == '?')) {
            while (i < n && s[i] != '>') i++;
            i++;
            continue;
        }
        int closing = (i + 1 < n && s[i + 1] == '/');
        int j = i + 1 + closing, b = j;
        while (j < n && name_char(s[j])) j++;
        char *tag = to_utf8(s + b, j - b);
        for (char *p = tag; *p; p++) if (*p >= 'A' && *p <= 'Z') *p += 32;
        if (closing) {
            while (j < n && s[j] != '>') j++;
            i = j + 1;
            for (Node *m = cur; m && m != d->root; m = m->parent) {
                if (strcmp(m->tag, tag) == 0) { cur = m->parent; break; }
            }
            free(tag);
            continue;
        }
        Props attrs = { 0 };
        int selfclose = 0;
        while (j < n && s[j] != '>') {
            if (s[j] == '/') { selfclose = 1; j++; continue; }
            if (is_space(s[j])) { j++; continue; }
            int kb = j;
            while (j < n && name_char(s[j])) j++;
            char *key = to_utf8(s + kb, j - kb);
            char *val = xstrdup("");
            while (j < n && is_space(s[j])) j++;
            if (j < n && s[j] == '=') {
                j++;
                while (j < n && is_space(s[j])) j++;
                int vb, ve;
                if (j < n && (s[j] == '"' || s[j] == '\'')) {
                    jchar q = s[j++]; vb = j;
                    while (j < n && s[j] != q) j++;
                    ve = j++;
                } else {
                    vb = j;
                    while (j < n && !is_space(s[j]) && s[j] != '>') j++;
                    ve = j;
                }
                jchar *dec = malloc((ve - vb + 1) * sizeof(jchar));
                int dl = decode_entities(s + vb, ve - vb, dec);
                free(val); val = to_utf8(dec, dl); free(dec);
            }
            if (*key) { props_set(&attrs, key, val); selfclose = 0; }
            free(key); free(val);
        }
        i = j + 1;
        if (strcmp(tag, "sbml") == 0) {
            /* A file's root element: its attributes go to the document root. */
            for (int a = 0; a < attrs.n; a++) if (!props_get(&d->root->props, attrs.keys[a])) props_set(&d->root->props, attrs.keys[a], attrs.vals[a]);
            props_free(&attrs); free(tag);
            continue;
        }
        if (strcmp(tag, "style") == 0 && props_get(&attrs, "name")) {
            Style *st = calloc(1, sizeof(Style));
            st->name = xstrdup(props_get(&attrs, "name"));
            props_remove(&attrs, "name");
            st->props = attrs;
            d->styles = realloc(d->styles, (d->nstyles + 1) * sizeof(Style *));
            d->styles[d->nstyles++] = st;
            free(tag);
            if (!selfclose) { /* skip to </style> */
                while (i + 1 < n && !(s[i] == '<' && s[i + 1] == '/')) i++;
                while (i < n && s[i] != '>') i++;
                i++;
            }
            continue;
        }
        Node *e = new_element(tag);
        e->props = attrs;
        node_add(cur, e);
        if (!selfclose && strcmp(tag, "br") != 0 && strcmp(tag, "img") != 0 && strcmp(tag, "hr") != 0) cur = e;
    }
}

static void doc_append(Doc *d, const jchar *s, int n)
{
    if (d->len + n > d->cap) { d->cap = (d->len + n) * 2 + 64; d->text = realloc(d->text, d->cap * sizeof(jchar)); }
    memcpy(d->text + d->len, s, n * sizeof(jchar));
    d->len += n;
}

/* Gives every node its offset and volume and lists the nodes in document order. */
static void assign_offsets(Doc *d, Node *n, int depth)
{
    static const jchar NL = '\n', OBJ = 0xFFFC;
    if (d->nall == d->capall) { d->capall = d->capall ? d->capall * 2 : 64; d->all = realloc(d->all, d->capall * sizeof(Node *)); }
    d->all[d->nall++] = n;
    n->doc = d;
    n->depth = depth;
    n->offset = d->len;
    if (n->kind == 't') {
        doc_append(d, n->raw, n->rawlen);
    } else {
        if (n->object) doc_append(d, &OBJ, 1);
        else if (strcmp(n->tag, "br") == 0) doc_append(d, &NL, 1);
        for (int i = 0; i < n->nkids; i++) assign_offsets(d, n->kids[i], depth + 1);
        if (n->block && !n->object && d->len > n->offset && d->text[d->len - 1] != '\n') doc_append(d, &NL, 1);
    }
    n->volume = d->len - n->offset;
}

static int check_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 1; }
    return 0;
}

/* Copies a PropMap's entries into props (entries already there are kept when keep is set). */
static void read_propmap(JNIEnv *env, jobject map, Props *props, int keep)
{
    if (!map) return;
    jclass cls = (*env)->GetObjectClass(env, map);
    jmethodID get = (*env)->GetMethodID(env, cls, "get", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject it = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, cls, "keyIterator", "()Ljava/util/Iterator;"));
    if (check_exception(env) || !it) return;
    jclass icls = (*env)->GetObjectClass(env, it);
    jmethodID hasNext = (*env)->GetMethodID(env, icls, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, icls, "next", "()Ljava/lang/Object;");
    while ((*env)->CallBooleanMethod(env, it, hasNext) && !check_exception(env)) {
        jstring k = (*env)->CallObjectMethod(env, it, next);
        if (check_exception(env)) break;
        jstring v = (*env)->CallObjectMethod(env, map, get, k);
        if (check_exception(env)) v = NULL;
        if (k && v) {
            const char *ks = (*env)->GetStringUTFChars(env, k, NULL), *vs = (*env)->GetStringUTFChars(env, v, NULL);
            if (!keep || !props_get(props, ks)) props_set(props, ks, vs);
            (*env)->ReleaseStringUTFChars(env, k, ks); (*env)->ReleaseStringUTFChars(env, v, vs);
        }
        (*env)->DeleteLocalRef(env, k); (*env)->DeleteLocalRef(env, v);
    }
    check_exception(env);
}

/* Parses the named files into one document. Each file's text comes from the delegate; a name
 * that the delegate cannot read and that holds markup is taken as the markup itself. */
static Doc *parse_files(JNIEnv *env, jobject delegate, jobject parser, jobjectArray names, jobject props)
{
    Doc *d = doc_new();
    jmethodID getText = NULL;
    if (delegate) {
        getText = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, delegate), "getTextWithContentsOfFileNamed",
                                      "(L" PKG "Parser;Ljava/lang/String;)Ljava/lang/String;");
        if (check_exception(env)) getText = NULL;
    }
    int count = names ? (*env)->GetArrayLength(env, names) : 0;
    for (int f = 0; f < count; f++) {
        jstring name = (*env)->GetObjectArrayElement(env, names, f);
        if (!name) continue;
        jstring text = getText ? (*env)->CallObjectMethod(env, delegate, getText, parser, name) : NULL;
        if (check_exception(env)) text = NULL;
        if (!text) text = name;
        int len = (*env)->GetStringLength(env, text);
        const jchar *chars = (*env)->GetStringChars(env, text, NULL);
        int markup = (text != name);
        for (int i = 0; i < len && !markup; i++) markup = (chars[i] == '<');
        if (markup) parse_markup(d, chars, len);
        (*env)->ReleaseStringChars(env, text, chars);
        (*env)->DeleteLocalRef(env, name);
        if (text != name) (*env)->DeleteLocalRef(env, text);
    }
    read_propmap(env, props, &d->root->props, 1);
    assign_offsets(d, d->root, 0);
    return d;
}

/* ------------------------------------------------------------------------------------------ */
/* fonts                                                                                      */

typedef struct { char *family; float size; int weight, style, noscale; float ascent, descent; float *widths; jobject font; } FontEntry;
typedef struct { FontEntry *e; int n; } Fonts;

static float atof_len(const char *s) { return s ? (float)atof(s) : 0; }
static int ends_with(const char *s, const char *x) { size_t a = strlen(s), b = strlen(x); return a >= b && strcmp(s + a - b, x) == 0; }

/* The font an element's text uses; font-size is relative like ObjectHelper.makeFontSpec. */
static void font_spec_for(Node *e, const char **family, float *size, int *weight, int *style, int *noscale)
{
    const char *w = node_deep_prop(e, "font-weight"), *st = node_deep_prop(e, "font-style"), *ns = node_deep_prop(e, "font-no-scale");
    *family = node_deep_prop(e, "font-family");
    if (!*family) *family = "";
    *weight = (w && (strcmp(w, "bold") == 0 || atoi(w) >= 600)) ? 700 : 400;
    *style = (st && (strcmp(st, "italic") == 0 || strcmp(st, "oblique") == 0)) ? 1 : 0;
    *noscale = (ns && strcmp(ns, "yes") == 0);
    *size = 1;
    for (Node *n = e; n; n = n->parent) {
        const char *v = node_prop(n, "font-size");
        if (n->kind == 'e' && !w) {
            if (strcmp(n->tag, "b") == 0 || strcmp(n->tag, "strong") == 0 || (n->tag[0] == 'h' && n->tag[1] >= '1' && n->tag[1] <= '3' && !n->tag[2])) *weight = 700;
        }
        if (n->kind == 'e' && !st && (strcmp(n->tag, "i") == 0 || strcmp(n->tag, "em") == 0)) *style = 1;
        if (v) {
            float x = atof_len(v);
            if (!ends_with(v, "em") && x >= 8) { *size *= x / 14.0f; break; }
            if (x > 0) *size *= x;
        } else if (n->kind == 'e' && n->tag[0] == 'h' && n->tag[1] >= '1' && n->tag[1] <= '3' && !n->tag[2]) {
            *size *= (n->tag[1] == '1' ? 1.6f : n->tag[1] == '2' ? 1.4f : 1.2f);
        }
    }
}

static jobject create_font(JNIEnv *env, jobject factory, const FontEntry *fe)
{
    if (!factory) return NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, factory), "createFont",
                                      "(Ljava/lang/String;FIIZ)L" PKG "Font;");
    jstring fam = (*env)->NewStringUTF(env, fe->family);
    jobject font = (*env)->CallObjectMethod(env, factory, m, fam, fe->size, fe->weight, fe->style, (jboolean)fe->noscale);
    (*env)->DeleteLocalRef(env, fam);
    if (check_exception(env)) return NULL;
    return font;
}

static int font_index(JNIEnv *env, Fonts *fonts, jobject factory, Node *e)
{
    const char *family; float size; int weight, style, noscale;
    font_spec_for(e, &family, &size, &weight, &style, &noscale);
    for (int i = 0; i < fonts->n; i++) {
        FontEntry *f = &fonts->e[i];
        if (strcmp(f->family, family) == 0 && f->size == size && f->weight == weight && f->style == style && f->noscale == noscale) return i;
    }
    fonts->e = realloc(fonts->e, (fonts->n + 1) * sizeof(FontEntry));
    FontEntry *f = &fonts->e[fonts->n];
    memset(f, 0, sizeof(*f));
    f->family = xstrdup(family); f->size = size; f->weight = weight; f->style = style; f->noscale = noscale;
    f->widths = malloc(65536 * sizeof(float));
    for (int i = 0; i < 65536; i++) f->widths[i] = -1;
    jobject font = create_font(env, factory, f);
    if (font) {
        jclass fc = (*env)->FindClass(env, PKG "Font");
        f->ascent = (*env)->CallFloatMethod(env, font, (*env)->GetMethodID(env, fc, "ascent", "()F"));
        if (check_exception(env)) f->ascent = 0;
        f->descent = (*env)->CallFloatMethod(env, font, (*env)->GetMethodID(env, fc, "descent", "()F"));
        if (check_exception(env)) f->descent = 0;
        (*env)->DeleteLocalRef(env, fc);
        f->font = (*env)->NewGlobalRef(env, font);
        (*env)->DeleteLocalRef(env, font);
    }
    if (f->ascent - f->descent <= 0) { f->ascent = 13 * size; f->descent = -4 * size; }
    return fonts->n++;
}

static float char_width(JNIEnv *env, FontEntry *f, jchar c)
{
    if (f->widths[c] < 0) {
        float w = -1;
        if (f->font && env) {
            jclass fc = (*env)->FindClass(env, PKG "Font");
            jmethodID m = (*env)->GetMethodID(env, fc, "measureText", "(Ljava/lang/String;)F");
            jstring s = (*env)->NewString(env, &c, 1);
            w = (*env)->CallFloatMethod(env, f->font, m, s);
            (*env)->DeleteLocalRef(env, s);
            (*env)->DeleteLocalRef(env, fc);
            if (check_exception(env)) w = -1;
        }
        if (w < 0) w = (f->ascent - f->descent) * (c < 0x1100 ? 0.5f : 1.0f);
        f->widths[c] = w;
    }
    return f->widths[c];
}

static void fonts_drop_refs(JNIEnv *env, Fonts *fonts)
{
    for (int i = 0; i < fonts->n; i++) if (fonts->e[i].font) { (*env)->DeleteGlobalRef(env, fonts->e[i].font); fonts->e[i].font = NULL; }
}

static void fonts_free(Fonts *fonts)
{
    for (int i = 0; i < fonts->n; i++) { free(fonts->e[i].family); free(fonts->e[i].widths); }
    free(fonts->e); free(fonts);
}

/* ------------------------------------------------------------------------------------------ */
/* pages and boxes                                                                            */

typedef struct Book Book;
typedef struct Page Page;
typedef struct Box { char kind; float x, y, w, h; Node *node; long offset, length; int font; Page *page; } Box;

struct Page {
    Doc *doc; Fonts *fonts; Book *book;     /* book pages share the book's document and fonts */
    float layout[8];                        /* width, height, margins t b l r, status bar, edge */
    Box **boxes; int nboxes, cap;
    long begin, end;
    float fitW, fitH;
};

struct Book {
    Doc *doc; Fonts *fonts;
    Page **pages; int npages;
    float layout[12];                       /* the fields of Book.Layout, in declaration order */
    int twoSided, direction;
    int refs;
};

static void page_add_box(Page *p, Box *b)
{
    if (p->nboxes == p->cap) { p->cap = p->cap ? p->cap * 2 : 16; p->boxes = realloc(p->boxes, p->cap * sizeof(Box *)); }
    b->page = p;
    p->boxes[p->nboxes++] = b;
}

static void page_free(Page *p)
{
    for (int i = 0; i < p->nboxes; i++) free(p->boxes[i]);
    free(p->boxes);
    if (!p->book) { doc_release(p->doc); fonts_free(p->fonts); }
    free(p);
}

static void book_release(Book *b)
{
    if (--b->refs > 0) return;
    for (int i = 0; i < b->npages; i++) page_free(b->pages[i]);
    free(b->pages);
    doc_release(b->doc);
    fonts_free(b->fonts);
    free(b);
}

/* ------------------------------------------------------------------------------------------ */
/* layout                                                                                     */

typedef struct {
    JNIEnv *env; jobject compiler, delegate, factory;
    Doc *doc; Fonts *fonts; Book *book;
    float layout[8];
    int paginate;
    float lineSpacing, paraSpacing;
    Page **pages; int npages;
    Page *page;
    float y, lineX;
    Box **line; int nline, capline;
    Box *frag;
    Node *open[64]; Box *openBox[64]; int nopen;
    long pos;
} Layout;

static float L_W(Layout *l) { return l->layout[0] - l->layout[4] - l->layout[5]; }

static Box *new_box(char kind, Node *node, float x, float y, float w, float h)
{
    Box *b = calloc(1, sizeof(Box));
    b->kind = kind; b->node = node; b->x = x; b->y = y; b->w = w; b->h = h;
    b->offset = node ? node->offset : 0; b->length = node ? node->volume : 0; b->font = -1;
    return b;
}

static void start_page(Layout *l)
{
    Page *p = calloc(1, sizeof(Page));
    p->doc = l->doc; p->fonts = l->fonts; p->book = l->book;
    memcpy(p->layout, l->layout, sizeof(p->layout));
    p->begin = l->pos;
    l->pages = realloc(l->pages, (l->npages + 1) * sizeof(Page *));
    l->pages[l->npages++] = p;
    l->page = p;
    l->y = l->layout[2];
    for (int i = 0; i < l->nopen; i++) {
        l->openBox[i] = new_box('s', l->open[i], l->layout[4], l->y, L_W(l), 0);
        page_add_box(p, l->openBox[i]);
    }
}

static void next_page(Layout *l)
{
    for (int i = 0; i < l->nopen; i++) l->openBox[i]->h = l->y - l->openBox[i]->y;
    start_page(l);
}

static int page_has_room(Layout *l, float h)
{
    return !l->paginate || l->y <= l->layout[2] || l->y + h <= l->layout[1] - l->layout[3];
}

static void line_add(Layout *l, Box *b)
{
    if (l->nline == l->capline) { l->capline = l->capline ? l->capline * 2 : 8; l->line = realloc(l->line, l->capline * sizeof(Box *)); }
    l->line[l->nline++] = b;
}

static void end_fragment(Layout *l)
{
    if (!l->frag) return;
    if (l->frag->length > 0) line_add(l, l->frag);
    else free(l->frag);
    l->frag = NULL;
}

/* Places the line's text runs and objects: objects stand on the baseline; a line of objects
 * alone is aligned by its first object's align (centred unless left or right). */
static void flush_line(Layout *l)
{
    end_fragment(l);
    float lineW = l->lineX;
    l->lineX = 0;
    if (l->nline == 0) return;
    float asc = 0, desc = 0, shift = 0;
    int text = 0;
    for (int i = 0; i < l->nline; i++) {
        Box *b = l->line[i];
        if (b->kind == 'o') {
            if (b->h > asc) asc = b->h;
            continue;
        }
        FontEntry *f = &l->fonts->e[b->font];
        if (f->ascent > asc) asc = f->ascent;
        if (f->descent < desc) desc = f->descent;
        text = 1;
    }
    if (!text) {
        const char *align = node_prop(l->line[0]->node, "align");
        shift = align && strcmp(align, "left") == 0 ? 0 : (L_W(l) - lineW) / (align && strcmp(align, "right") == 0 ? 1 : 2);
    }
    float lh = asc - desc;
    if (!page_has_room(l, lh)) {
        /* the new page begins with the line */
        long pos = l->pos;
        l->pos = l->line[0]->offset;
        next_page(l);
        l->pos = pos;
    }
    for (int i = 0; i < l->nline; i++) {
        Box *b = l->line[i];
        b->x += shift;
        b->y = l->y + asc - (b->kind == 'o' ? b->h : l->fonts->e[b->font].ascent);
        page_add_box(l->page, b);
    }
    l->nline = 0;
    l->y += lh + (text ? lh * l->lineSpacing : 0);
}

static float spacing_factor(const char *v)
{
    if (!v) return 0;
    float x = atof_len(v);
    return ends_with(v, "em") ? x : x / 16.0f;
}

/* A length of the markup; a percentage is of the whole given. */
static float length_of(const char *v, float whole) { return v && ends_with(v, "%") ? whole * atof_len(v) / 100 : atof_len(v); }

/* Size of an object: its width and height properties, else the delegate's answer (a picture
 * keeps its proportions when the markup gives one side). */
static void object_size(Layout *l, Node *n, float *w, float *h)
{
    JNIEnv *env = l->env;
    *w = length_of(node_prop(n, "width"), L_W(l));
    *h = length_of(node_prop(n, "height"), l->layout[1] - l->layout[2] - l->layout[3]);
    if (!l->delegate) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l->delegate), "getObjectSize",
        "(L" PKG "Compiler;L" PKG "Rect;L" PKG "LengthResolver;L" PKG "Node;Ljava/lang/String;L" PKG "PropMap;)L" PKG "Size;");
    if (check_exception(env)) return;
    jclass rc = (*env)->FindClass(env, PKG "Rect"), lc = (*env)->FindClass(env, PKG "LengthResolver");
    jclass ec = (*env)->FindClass(env, PKG "ElementNode"), pc = (*env)->FindClass(env, PKG "PropMap");
    jobject rect = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "(FFFF)V"),
                                     l->layout[4], l->y, L_W(l), l->layout[1] - l->layout[2] - l->layout[3]);
    jobject resolver = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "(L" PKG "LengthResolver$Delegate;)V"), NULL);
    jobject node = (*env)->NewObject(env, ec, (*env)->GetMethodID(env, ec, "<init>", "(J)V"), (jlong)(intptr_t)n);
    jobject props = (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, pc, "put", "(Ljava/lang/String;Ljava/lang/String;)V");
    Style *st = doc_style(n->doc, props_get(&n->props, "style"));
    for (int pass = 0; pass < 2; pass++) {
        Props *pp = pass ? &n->props : (st ? &st->props : NULL);
        for (int i = 0; pp && i < pp->n; i++) {
            jstring k = (*env)->NewStringUTF(env, pp->keys[i]), v = (*env)->NewStringUTF(env, pp->vals[i]);
            (*env)->CallVoidMethod(env, props, put, k, v);
            check_exception(env);
            (*env)->DeleteLocalRef(env, k); (*env)->DeleteLocalRef(env, v);
        }
    }
    const char *type = node_prop(n, "type");
    if (strcmp(n->tag, "img") == 0 || strcmp(n->tag, "image") == 0) type = "sbml:image";
    else if (strcmp(n->tag, "object") != 0 || !type) type = n->tag;
    jstring jtype = (*env)->NewStringUTF(env, type);
    jobject size = (*env)->CallObjectMethod(env, l->delegate, m, l->compiler, rect, resolver, node, jtype, props);
    if (!check_exception(env) && size) {
        jclass sc = (*env)->GetObjectClass(env, size);
        /* a width or height that the markup gives stands; the delegate's answer fills the others */
        float dw = (*env)->GetFloatField(env, size, (*env)->GetFieldID(env, sc, "width", "F"));
        float dh = (*env)->GetFloatField(env, size, (*env)->GetFieldID(env, sc, "height", "F"));
        int picture = strcmp(type, "sbml:image") == 0 && dw > 0 && dh > 0;
        if (*w <= 0) *w = picture && *h > 0 ? dw * *h / dh : dw;
        if (*h <= 0) *h = picture ? dh * *w / dw : dh;
        (*env)->DeleteLocalRef(env, size);
    }
    (*env)->DeleteLocalRef(env, rect); (*env)->DeleteLocalRef(env, resolver); (*env)->DeleteLocalRef(env, node);
    (*env)->DeleteLocalRef(env, props); (*env)->DeleteLocalRef(env, jtype);
    (*env)->DeleteLocalRef(env, rc); (*env)->DeleteLocalRef(env, lc); (*env)->DeleteLocalRef(env, ec); (*env)->DeleteLocalRef(env, pc);
}

static void layout_text(Layout *l, Node *t)
{
    int fi = font_index(l->env, l->fonts, l->factory, t->parent);
    FontEntry *f = &l->fonts->e[fi];
    const jchar *s = l->doc->text;
    long i = t->offset, end = t->offset + t->volume;
    float cw = L_W(l);
    while (i < end) {
        long j = i;
        if (is_cjk(s[j])) j++;
        else while (j < end && !is_space(s[j]) && !is_cjk(s[j])) j++;
        float ww = 0;
        for (long k = i; k < j; k++) ww += char_width(l->env, f, s[k]);
        long sp = j;
        float sw = 0;
        while (sp < end && is_space(s[sp])) sw += char_width(l->env, f, s[sp++]);
        if (l->lineX > 0 && l->lineX + ww > cw) flush_line(l);
        if (ww > cw) {
            /* A word wider than the line is cut where it overflows. */
            for (long k = i; k < j; k++) {
                float w1 = char_width(l->env, f, s[k]);
                if (l->lineX > 0 && l->lineX + w1 > cw) flush_line(l);
                if (!l->frag) { l->frag = new_box('t', t, l->layout[4] + l->lineX, 0, 0, f->ascent - f->descent); l->frag->offset = k; l->frag->length = 0; l->frag->font = fi; }
                l->frag->length++; l->frag->w += w1; l->lineX += w1;
            }
            ww = 0; i = j;
        }
        if (!l->frag) {
            if (l->lineX == 0 && i == j) { i = sp; continue; }   /* no spaces at a line start */
            l->frag = new_box('t', t, l->layout[4] + l->lineX, 0, 0, f->ascent - f->descent);
            l->frag->offset = i; l->frag->length = 0; l->frag->font = fi;
        }
        l->frag->length += sp - i;
        l->frag->w += ww + sw;
        l->lineX += ww + sw;
        l->pos = sp;
        i = sp;
    }
    end_fragment(l);
}

static void layout_node(Layout *l, Node *n, int top)
{
    if (n->kind == 't') { layout_text(l, n); return; }
    const char *display = node_prop(n, "display");
    if (display && strcmp(display, "none") == 0 && !n->object) return;
    if (strcmp(n->tag, "br") == 0) {
        if (l->nline == 0 && !l->frag) l->y += 16 * (1 + l->lineSpacing);
        flush_line(l);
        return;
    }
    if (n->object) {
        /* An object flows in the line like a word: beside what is there when it fits, else on
         * the next line. */
        end_fragment(l);
        float w, h, cw = L_W(l), ch = l->layout[1] - l->layout[2] - l->layout[3];
        object_size(l, n, &w, &h);
        if (w > cw && w > 0) { h = h * cw / w; w = cw; }
        if (l->paginate && h > ch && h > 0) { w = w * ch / h; h = ch; }
        if (l->lineX > 0 && l->lineX + w > cw) flush_line(l);
        line_add(l, new_box('o', n, l->layout[4] + l->lineX, 0, w, h));
        l->lineX += w;
        l->pos = n->offset + n->volume;
        return;
    }
    if (n->block) flush_line(l);
    int opened = 0;
    if (n->section && top >= 0) {
        const char *pb = node_prop(n, "page-break");
        if (l->paginate && l->y > l->layout[2] && (top == 1 || (pb && (strcmp(pb, "yes") == 0 || strcmp(pb, "before") == 0)))) {
            l->pos = n->offset;
            next_page(l);
        }
        if (l->nopen < 64) {
            l->open[l->nopen] = n;
            l->openBox[l->nopen] = new_box('s', n, l->layout[4], l->y, L_W(l), 0);
            page_add_box(l->page, l->openBox[l->nopen]);
            l->nopen++; opened = 1;
        }
    }
    for (int i = 0; i < n->nkids; i++) layout_node(l, n->kids[i], (top == 2 && n->kids[i]->section) ? 1 : 0);
    if (n->block) {
        flush_line(l);
        if (!n->section && l->y > l->layout[2]) {
            int fi = font_index(l->env, l->fonts, l->factory, n);
            l->y += (l->fonts->e[fi].ascent - l->fonts->e[fi].descent) * l->paraSpacing;
        }
    }
    if (opened) {
        l->nopen--;
        l->openBox[l->nopen]->h = l->y - l->openBox[l->nopen]->y;
    }
}

/* Lays scope out from the page top; paginate breaks into pages of the layout's height. */
static Page **layout_scope(JNIEnv *env, jobject compiler, jobject delegate, jobject factory, Doc *d, Fonts *fonts, Book *book,
                           Node *scope, const float layout[8], int paginate, int *npages)
{
    Layout l;
    memset(&l, 0, sizeof(l));
    l.env = env; l.compiler = compiler; l.delegate = delegate; l.factory = factory;
    l.doc = d; l.fonts = fonts; l.book = book; l.paginate = paginate;
    memcpy(l.layout, layout, sizeof(l.layout));
    l.lineSpacing = spacing_factor(node_deep_prop(scope, "line-spacing"));
    l.paraSpacing = spacing_factor(node_deep_prop(scope, "paragraph-spacing"));
    l.pos = scope->offset;
    start_page(&l);
    layout_node(&l, scope, scope == d->root ? 2 : 0);
    flush_line(&l);
    free(l.line);
    for (int i = 0; i < l.npages; i++) {
        Page *p = l.pages[i];
        p->end = (i + 1 < l.npages) ? l.pages[i + 1]->begin : scope->offset + scope->volume;
        float maxX = 0, maxY = 0;
        for (int k = 0; k < p->nboxes; k++) {
            Box *b = p->boxes[k];
            if (b->x + b->w > maxX) maxX = b->x + b->w;
            if (b->y + b->h > maxY) maxY = b->y + b->h;
        }
        p->fitW = maxX + p->layout[5];
        p->fitH = (maxY > p->layout[2] ? maxY : p->layout[2]) + p->layout[3];
    }
    *npages = l.npages;
    return l.pages;
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers                                                                                */

#define H(x) ((jlong)(intptr_t)(x))
#define P(t, x) ((t *)(intptr_t)(x))

static jstring new_string(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static char *get_utf(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = xstrdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring doc_substring(JNIEnv *env, Doc *d, long b, long e)
{
    if (b < 0) b = 0;
    if (e > d->len) e = d->len;
    if (e < b) e = b;
    return (*env)->NewString(env, d->text + b, (jsize)(e - b));
}

static jlongArray long_array(JNIEnv *env, const jlong *v, int n)
{
    jlongArray a = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, a, 0, n, v);
    return a;
}

static float get_float(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetFloatField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "F"));
}

static jobject get_object(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

/* Parses "#RGB", "#RGBA", "#RRGGBB", "#RRGGBBAA" (alpha last) and a few names into ARGB. */
static int parse_color(const char *c)
{
    if (!c) return 0;
    if (c[0] == '#') {
        size_t n = strlen(c + 1);
        unsigned long v = strtoul(c + 1, NULL, 16);
        unsigned r, g, b, a = 255;
        if (n == 8) { r = (v >> 24) & 255; g = (v >> 16) & 255; b = (v >> 8) & 255; a = v & 255; }
        else if (n == 6) { r = (v >> 16) & 255; g = (v >> 8) & 255; b = v & 255; }
        else if (n == 4) { r = ((v >> 12) & 15) * 17; g = ((v >> 8) & 15) * 17; b = ((v >> 4) & 15) * 17; a = (v & 15) * 17; }
        else if (n == 3) { r = ((v >> 8) & 15) * 17; g = ((v >> 4) & 15) * 17; b = (v & 15) * 17; }
        else return 0;
        return (int)((a << 24) | (r << 16) | (g << 8) | b);
    }
    static const struct { const char *name; unsigned v; } names[] = {
        { "black", 0xff000000 }, { "white", 0xffffffff }, { "red", 0xffff0000 }, { "green", 0xff008000 },
        { "blue", 0xff0000ff }, { "gray", 0xff808080 }, { "grey", 0xff808080 }, { "yellow", 0xffffff00 }, { NULL, 0 } };
    for (int i = 0; names[i].name; i++) if (strcmp(c, names[i].name) == 0) return (int)names[i].v;
    return 0;
}

static const char *kind_of(Node *n) { return n->kind == 't' ? "t" : n->section ? "s" : "e"; }

static void set_kind(JNIEnv *env, jcharArray out, char kind)
{
    if (out && (*env)->GetArrayLength(env, out) > 0) { jchar c = kind; (*env)->SetCharArrayRegion(env, out, 0, 1, &c); }
}

/* ------------------------------------------------------------------------------------------ */
/* Parser, Compiler                                                                           */

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Parser_nativeParseFiles(JNIEnv *env, jobject thiz, jfloat version,
    jobject delegate, jobject globalProps, jobject globalVars, jobjectArray fileNames)
{
    (void)version; (void)globalVars;
    Doc *d = parse_files(env, delegate, thiz, fileNames, globalProps);
    return H(d->root);
}

static Page *standalone_page(JNIEnv *env, jobject compiler, jobject delegate, jobject factory, Doc *d, Node *scope, const float layout[8])
{
    Fonts *fonts = calloc(1, sizeof(Fonts));
    int n = 0;
    Page **pages = layout_scope(env, compiler, delegate, factory, d, fonts, NULL, scope, layout, 0, &n);
    Page *p = pages[0];
    for (int i = 1; i < n; i++) page_free(pages[i]);
    free(pages);
    fonts_drop_refs(env, fonts);
    return p;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Compiler_nativeCompileBook(JNIEnv *env, jobject thiz, jfloat version,
    jobject delegate, jobject fontFactory, jobject envVariables, jobject params)
{
    (void)version; (void)envVariables;
    jobjectArray names = get_object(env, params, "fileNames", "[Ljava/lang/String;");
    jobject lo = get_object(env, params, "layout", "L" PKG "Book$Layout;");
    jobject props = get_object(env, params, "props", "L" PKG "PropMap;");
    if (!lo) return 0;
    Book *b = calloc(1, sizeof(Book));
    static const char *fields[] = { "pageWidth", "pageHeight", "pageMarginTop", "pageMarginBottom", "pageMarginLeft",
        "pageMarginRight", "pageGutterLeft", "pageGutterRight", "statusBarHeight", "edgeBottom" };
    for (int i = 0; i < 10; i++) b->layout[i] = get_float(env, lo, fields[i]);
    jclass lc = (*env)->GetObjectClass(env, lo);
    b->twoSided = (*env)->GetBooleanField(env, lo, (*env)->GetFieldID(env, lc, "isTwoSided", "Z"));
    b->direction = (*env)->GetIntField(env, lo, (*env)->GetFieldID(env, lc, "pageDirection", "I"));
    b->doc = parse_files(env, delegate, NULL, names, props);
    b->fonts = calloc(1, sizeof(Fonts));
    b->refs = 1;
    float layout[8] = { b->layout[0], b->layout[1], b->layout[2], b->layout[3], b->layout[4], b->layout[5], b->layout[8], b->layout[9] };
    b->pages = layout_scope(env, thiz, delegate, fontFactory, b->doc, b->fonts, b, b->doc->root, layout, 1, &b->npages);
    fonts_drop_refs(env, b->fonts);
    return H(b);
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Compiler_nativeCompilePage(JNIEnv *env, jobject thiz, jfloat version,
    jobject delegate, jobject fontFactory, jobject envVariables, jobject params)
{
    (void)version; (void)envVariables;
    jobjectArray names = get_object(env, params, "fileNames", "[Ljava/lang/String;");
    jobject spec = get_object(env, params, "screenSpec", "L" PKG "ScreenSpec;");
    jobject props = get_object(env, params, "props", "L" PKG "PropMap;");
    Doc *d = parse_files(env, delegate, NULL, names, props);
    Node *r = d->root;
    float layout[8] = { spec ? get_float(env, spec, "width") : 320, spec ? get_float(env, spec, "height") : 480,
        atof_len(node_prop(r, "margin-top")), atof_len(node_prop(r, "margin-bottom")),
        atof_len(node_prop(r, "margin-left")), atof_len(node_prop(r, "margin-right")),
        spec ? get_float(env, spec, "statusBarHeight") : 0, spec ? get_float(env, spec, "edgeBottom") : 0 };
    return H(standalone_page(env, thiz, delegate, fontFactory, d, r, layout));
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Compiler_nativeCompileSection(JNIEnv *env, jobject thiz, jfloat version,
    jobject delegate, jobject fontFactory, jlong nativeNode, jobject pageLayout)
{
    (void)version;
    Node *n = P(Node, nativeNode);
    if (!n || !pageLayout) return 0;
    static const char *fields[] = { "width", "height", "marginTop", "marginBottom", "marginLeft", "marginRight", "statusBarHeight", "edgeBottom" };
    float layout[8];
    for (int i = 0; i < 8; i++) layout[i] = get_float(env, pageLayout, fields[i]);
    n->doc->refs++;
    return H(standalone_page(env, thiz, delegate, fontFactory, n->doc, n, layout));
}

/* ------------------------------------------------------------------------------------------ */
/* nodes, sections, documents, styles                                                         */

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Node_nativeGetDocument(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return H(P(Node, h)->doc->root); }

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Node_nativeGetOffset(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return P(Node, h)->offset; }

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Node_nativeGetParent(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return H(P(Node, h)->parent); }

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Node_nativeGetVolume(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return P(Node, h)->volume; }

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_TextNode_nativeGetText(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; Node *n = P(Node, h); return doc_substring(env, n->doc, n->offset, n->offset + n->volume); }

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_ElementNode_nativeGetTag(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; Node *n = P(Node, h); return n->kind == 'e' ? new_string(env, n->tag) : NULL; }

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_ElementNode_nativeGetProperty(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
    (void)thiz;
    char *key = get_utf(env, name);
    jstring r = key ? new_string(env, node_prop(P(Node, h), key)) : NULL;
    free(key);
    return r;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetChildNodeAt(JNIEnv *env, jobject thiz, jlong h, jint index, jcharArray type)
{
    (void)thiz;
    Node *n = P(Node, h);
    if (index < 0 || index >= n->nkids) return 0;
    set_kind(env, type, kind_of(n->kids[index])[0]);
    return H(n->kids[index]);
}

JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetChildNodeCount(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return P(Node, h)->nkids; }

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetChildSectionAt(JNIEnv *env, jobject thiz, jlong h, jint index)
{
    (void)env; (void)thiz;
    Node *n = P(Node, h);
    for (int i = 0, k = 0; i < n->nkids; i++) if (n->kids[i]->section && k++ == index) return H(n->kids[i]);
    return 0;
}

JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetChildSectionCount(JNIEnv *env, jobject thiz, jlong h)
{
    (void)env; (void)thiz;
    Node *n = P(Node, h);
    int k = 0;
    for (int i = 0; i < n->nkids; i++) k += n->kids[i]->section;
    return k;
}

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeGetText(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; Node *n = P(Node, h); return doc_substring(env, n->doc, n->offset, n->offset + n->volume); }

JNIEXPORT jboolean JNICALL Java_net_jalsavo_papyrus_sbml_Section_nativeIsAncestorOf(JNIEnv *env, jobject thiz, jlong h, jlong d)
{
    (void)env; (void)thiz;
    for (Node *n = d ? P(Node, d)->parent : NULL; n; n = n->parent) if (n == P(Node, h)) return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeFindSectionForKey(JNIEnv *env, jobject thiz, jlong h, jstring key, jstring value)
{
    (void)thiz;
    Doc *d = P(Node, h)->doc;
    char *k = get_utf(env, key), *v = get_utf(env, value);
    Node *found = NULL;
    for (int i = 0; i < d->nall && !found; i++) {
        const char *pv = d->all[i]->section ? node_prop(d->all[i], k) : NULL;
        if (pv && strcmp(pv, v) == 0) found = d->all[i];
    }
    free(k); free(v);
    return H(found);
}

static const char *anchor_of(Node *n) { return n->kind == 'e' ? props_get(&n->props, "anchor") : NULL; }

JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetAnchorNames(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    Doc *d = P(Node, h)->doc;
    const char **names = calloc(d->nall + 1, sizeof(char *));
    int n = 0;
    for (int i = 0; i < d->nall; i++) {
        const char *a = anchor_of(d->all[i]);
        int seen = 0;
        for (int k = 0; a && k < n && !seen; k++) seen = (strcmp(names[k], a) == 0);
        if (a && !seen) names[n++] = a;
    }
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int k = 0; k < n; k++) {
        jstring s = new_string(env, names[k]);
        (*env)->SetObjectArrayElement(env, r, k, s);
        (*env)->DeleteLocalRef(env, s);
    }
    free(names);
    return r;
}

JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetAnchorLocations(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
    (void)thiz;
    Doc *d = P(Node, h)->doc;
    char *nm = get_utf(env, name);
    jlong *locs = calloc(d->nall + 1, sizeof(jlong));
    int n = 0;
    for (int i = 0; nm && i < d->nall; i++) {
        const char *a = anchor_of(d->all[i]);
        if (a && strcmp(a, nm) == 0) locs[n++] = d->all[i]->offset;
    }
    jlongArray r = long_array(env, locs, n);
    free(locs); free(nm);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetStyleNames(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    Doc *d = P(Node, h)->doc;
    jobjectArray r = (*env)->NewObjectArray(env, d->nstyles, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < d->nstyles; i++) {
        jstring s = new_string(env, d->styles[i]->name);
        (*env)->SetObjectArrayElement(env, r, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return r;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetStyle(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
    (void)thiz;
    char *nm = get_utf(env, name);
    Style *s = doc_style(P(Node, h)->doc, nm);
    free(nm);
    return H(s);
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetStyleLocation(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
    (void)thiz;
    Doc *d = P(Node, h)->doc;
    char *nm = get_utf(env, name);
    jlong loc = -1;
    for (int i = 0; nm && i < d->nall && loc < 0; i++) {
        const char *s = d->all[i]->kind == 'e' ? props_get(&d->all[i]->props, "style") : NULL;
        if (s && strcmp(s, nm) == 0) loc = d->all[i]->offset;
    }
    free(nm);
    return loc;
}

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Document_nativeGetTextInRange(JNIEnv *env, jobject thiz, jlong h, jlong loc, jlong len)
{ (void)thiz; return doc_substring(env, P(Node, h)->doc, (long)loc, (long)(loc + len)); }

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeGetName(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; return new_string(env, P(Style, h)->name); }

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeGetProperty(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
    (void)thiz;
    char *k = get_utf(env, name);
    jstring r = k ? new_string(env, props_get(&P(Style, h)->props, k)) : NULL;
    free(k);
    return r;
}

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeRemoveProperty(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
    (void)thiz;
    char *k = get_utf(env, name);
    if (k) props_remove(&P(Style, h)->props, k);
    free(k);
}

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_Style_nativeSetProperty(JNIEnv *env, jobject thiz, jlong h, jstring name, jstring value)
{
    (void)thiz;
    char *k = get_utf(env, name), *v = get_utf(env, value);
    if (k && v) props_set(&P(Style, h)->props, k, v);
    else if (k) props_remove(&P(Style, h)->props, k);
    free(k); free(v);
}

/* ------------------------------------------------------------------------------------------ */
/* boxes and objects                                                                          */

JNIEXPORT jfloatArray JNICALL Java_net_jalsavo_papyrus_sbml_Box_nativeGetRect(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    Box *b = P(Box, h);
    jfloat v[4] = { b->x, b->y, b->w, b->h };
    jfloatArray r = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, r, 0, 4, v);
    return r;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Box_nativeGetSection(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return H(node_section(P(Box, h)->node)); }

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_TextBox_nativeGetText(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; Box *b = P(Box, h); return doc_substring(env, b->node->doc, b->offset, b->offset + b->length); }

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Object_nativeGetNode(JNIEnv *env, jobject thiz, jlong h, jcharArray type)
{
    (void)thiz;
    Node *n = P(Box, h)->node;
    set_kind(env, type, kind_of(n)[0]);
    return H(n);
}

JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Object_nativeGetProps(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    Node *n = P(Box, h)->node;
    Style *st = doc_style(n->doc, props_get(&n->props, "style"));
    Props all = { 0 };
    if (st) for (int i = 0; i < st->props.n; i++) props_set(&all, st->props.keys[i], st->props.vals[i]);
    for (int i = 0; i < n->props.n; i++) props_set(&all, n->props.keys[i], n->props.vals[i]);
    jobjectArray r = (*env)->NewObjectArray(env, all.n * 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < all.n; i++) {
        jstring k = new_string(env, all.keys[i]), v = new_string(env, all.vals[i]);
        (*env)->SetObjectArrayElement(env, r, 2 * i, k);
        (*env)->SetObjectArrayElement(env, r, 2 * i + 1, v);
        (*env)->DeleteLocalRef(env, k); (*env)->DeleteLocalRef(env, v);
    }
    props_free(&all);
    return r;
}

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Object_nativeGetType(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    Node *n = P(Box, h)->node;
    const char *type = node_prop(n, "type");
    if (strcmp(n->tag, "img") == 0 || strcmp(n->tag, "image") == 0) type = "image";
    else if (strchr(n->tag, ':')) type = strchr(n->tag, ':') + 1;    /* <sbml:label type="info">: a label whose own type is "info" */
    else if (strcmp(n->tag, "object") != 0 || !type) type = n->tag;
    return new_string(env, type);
}

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_ObjectBox_nativeGetProperty(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
    (void)thiz;
    char *k = get_utf(env, name);
    jstring r = k ? new_string(env, node_prop(P(Box, h)->node, k)) : NULL;
    free(k);
    return r;
}

/* ------------------------------------------------------------------------------------------ */
/* pages                                                                                      */

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeDisposePage(JNIEnv *env, jobject thiz, jlong h)
{
    (void)env; (void)thiz;
    Page *p = P(Page, h);
    if (!p) return;
    if (p->book) book_release(p->book); else page_free(p);
}

JNIEXPORT jfloatArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetLayout(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    jfloatArray r = (*env)->NewFloatArray(env, 8);
    (*env)->SetFloatArrayRegion(env, r, 0, 8, P(Page, h)->layout);
    return r;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetDocument(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return H(P(Page, h)->doc->root); }

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetBoxAt(JNIEnv *env, jobject thiz, jlong h, jint index, jcharArray kind)
{
    (void)thiz;
    Page *p = P(Page, h);
    if (index < 0 || index >= p->nboxes) return 0;
    set_kind(env, kind, p->boxes[index]->kind);
    return H(p->boxes[index]);
}

JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetBoxCount(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return P(Page, h)->nboxes; }

JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetObjects(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    Page *p = P(Page, h);
    int n = 0;
    for (int i = 0; i < p->nboxes; i++) n += (p->boxes[i]->kind == 'o');
    jclass oc = (*env)->FindClass(env, PKG "ObjectBox");
    jmethodID init = (*env)->GetMethodID(env, oc, "<init>", "(J)V");
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, PKG "Object"), NULL);
    for (int i = 0, k = 0; i < p->nboxes; i++) {
        if (p->boxes[i]->kind != 'o') continue;
        jobject o = (*env)->NewObject(env, oc, init, H(p->boxes[i]));
        (*env)->SetObjectArrayElement(env, r, k++, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return r;
}

/* The section on the page that has key: the first in box order, or with flags 1 the deepest. */
static Node *page_section_for_property(Page *p, const char *key, int flags, const char **value)
{
    Node *best = NULL;
    *value = NULL;
    for (int i = 0; i < p->nboxes; i++) {
        Box *b = p->boxes[i];
        if (b->kind != 's') continue;
        const char *v = node_prop(b->node, key);
        if (v && (!best || (flags == 1 && b->node->depth > best->depth))) { best = b->node; *value = v; }
        if (best && flags != 1) break;
    }
    return best;
}

JNIEXPORT jstring JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetProperty(JNIEnv *env, jobject thiz, jlong h, jstring key, jint flags)
{
    (void)thiz;
    char *k = get_utf(env, key);
    const char *v = NULL;
    if (k) page_section_for_property(P(Page, h), k, flags, &v);
    jstring r = new_string(env, v);
    free(k);
    return r;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetSectionForProperty(JNIEnv *env, jobject thiz, jlong h, jstring key, jint flags)
{
    (void)thiz;
    char *k = get_utf(env, key);
    const char *v = NULL;
    Node *n = k ? page_section_for_property(P(Page, h), k, flags, &v) : NULL;
    free(k);
    return H(n);
}

static int box_contains(Box *b, float x, float y, float th)
{
    return x >= b->x - th && x <= b->x + b->w + th && y >= b->y - th && y <= b->y + b->h + th;
}

/* x of the character at offset within a text box. */
static float box_x_at(Page *p, Box *b, long offset)
{
    float x = b->x;
    for (long k = b->offset; k < offset && k < b->offset + b->length; k++) x += char_width(NULL, &p->fonts->e[b->font], p->doc->text[k]);
    return x;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeQueryLocationForPoint(JNIEnv *env, jobject thiz, jlong h, jfloat x, jfloat y, jfloat th)
{
    (void)env; (void)thiz;
    Page *p = P(Page, h);
    for (int i = p->nboxes - 1; i >= 0; i--) {
        Box *b = p->boxes[i];
        if (b->kind == 's' || !box_contains(b, x, y, th)) continue;
        if (b->kind == 'o') return b->offset;
        float cx = b->x;
        for (long k = b->offset; k < b->offset + b->length; k++) {
            cx += char_width(NULL, &p->fonts->e[b->font], p->doc->text[k]);
            if (x < cx) return k;
        }
        return b->offset + b->length - 1;
    }
    return -1;
}

JNIEXPORT jfloat JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetFitWidth(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return P(Page, h)->fitW; }

JNIEXPORT jfloat JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetFitHeight(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return P(Page, h)->fitH; }

JNIEXPORT jboolean JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeContainsLocation(JNIEnv *env, jobject thiz, jlong h, jlong loc)
{ (void)env; (void)thiz; Page *p = P(Page, h); return loc >= p->begin && loc < p->end; }

/* A range comes as its location and length, as every caller (PapyrusBook) passes it. */
JNIEXPORT jboolean JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeIntersectsWithRange(JNIEnv *env, jobject thiz, jlong h, jlong b, jlong len)
{ (void)env; (void)thiz; Page *p = P(Page, h); return b < p->end && p->begin < b + len; }

static jobject new_text_rect(JNIEnv *env, float x, float y, float w, float h, long loc, long len)
{
    jclass c = (*env)->FindClass(env, PKG "TextRect");
    jobject r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(FFFFJJZ)V"), x, y, w, h, (jlong)loc, (jlong)len, JNI_FALSE);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetTextRects(JNIEnv *env, jobject thiz, jlong h, jlong begin, jlong len)
{
    (void)thiz;
    Page *p = P(Page, h);
    long end = begin + len;
    int n = 0;
    for (int i = 0; i < p->nboxes; i++) {
        Box *b = p->boxes[i];
        n += (b->kind == 't' && begin < b->offset + b->length && b->offset < end);
    }
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, PKG "TextRect"), NULL);
    for (int i = 0, k = 0; i < p->nboxes; i++) {
        Box *b = p->boxes[i];
        if (!(b->kind == 't' && begin < b->offset + b->length && b->offset < end)) continue;
        long s = begin > b->offset ? begin : b->offset, e = end < b->offset + b->length ? end : b->offset + b->length;
        float x0 = box_x_at(p, b, s), x1 = box_x_at(p, b, e);
        jobject tr = new_text_rect(env, x0, b->y, x1 - x0, b->h, s, e - s);
        (*env)->SetObjectArrayElement(env, r, k++, tr);
        (*env)->DeleteLocalRef(env, tr);
    }
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetWordRects(JNIEnv *env, jobject thiz, jlong h, jlong off)
{
    (void)thiz;
    Page *p = P(Page, h);
    const jchar *t = p->doc->text;
    for (int i = 0; i < p->nboxes; i++) {
        Box *b = p->boxes[i];
        if (b->kind != 't' || off < b->offset || off >= b->offset + b->length) continue;
        long s = off, e = off + 1;
        if (!is_cjk(t[off]) && !is_space(t[off])) {
            while (s > b->offset && !is_space(t[s - 1]) && !is_cjk(t[s - 1])) s--;
            while (e < b->offset + b->length && !is_space(t[e]) && !is_cjk(t[e])) e++;
        }
        float x0 = box_x_at(p, b, s), x1 = box_x_at(p, b, e);
        jobjectArray r = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, PKG "TextRect"), NULL);
        jobject tr = new_text_rect(env, x0, b->y, x1 - x0, b->h, s, e - s);
        (*env)->SetObjectArrayElement(env, r, 0, tr);
        return r;
    }
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, PKG "TextRect"), NULL);
}

/* The background of a page: the root's, overridden by the first section on the page that sets
 * one. Null when nothing does. */
static jobject background_context(JNIEnv *env, Page *p)
{
    const char *color = node_prop(p->doc->root, "background-color"), *image = node_prop(p->doc->root, "background-image");
    const char *method = node_prop(p->doc->root, "background-method");
    for (int i = 0; i < p->nboxes; i++) {
        Box *b = p->boxes[i];
        if (b->kind != 's' || b->node == p->doc->root) continue;
        const char *c = node_prop(b->node, "background-color"), *im = node_prop(b->node, "background-image");
        if (c || im) { color = c; image = im; method = node_prop(b->node, "background-method"); break; }
    }
    if (!color && !image) return NULL;
    jclass c = (*env)->FindClass(env, PKG "PageBackgroundContext");
    jstring ji = new_string(env, image), jm = new_string(env, method);
    jobject r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V"),
                                  parse_color(color), ji, jm);
    return r;
}

JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetBackgroundContext(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; return background_context(env, P(Page, h)); }

static Style *styled(Node *n, const char *prop)
{
    for (; n; n = n->parent) {
        Style *s = n->kind == 'e' ? doc_style(n->doc, props_get(&n->props, "style")) : NULL;
        if (s && (!prop || props_get(&s->props, prop))) return s;
    }
    return NULL;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeQueryStyleForProperty(JNIEnv *env, jobject thiz, jlong h, jstring name,
    jfloat x, jfloat y, jfloat th)
{
    (void)thiz;
    Page *p = P(Page, h);
    char *k = get_utf(env, name);
    Style *found = NULL;
    for (int i = p->nboxes - 1; k && i >= 0 && !found; i--) {
        if (box_contains(p->boxes[i], x, y, th)) found = styled(p->boxes[i]->node, k);
    }
    free(k);
    return H(found);
}

/* ------------------------------------------------------------------------------------------ */
/* drawables                                                                                  */

typedef struct {
    JNIEnv *env; jobject factory, fontFactory, list;
    jmethodID add, rect, text, image, border;
    jobject *fonts; int nfonts;
} Draw;

static void draw_add(Draw *dr, jobject o)
{
    if (check_exception(dr->env) || !o) return;
    (*dr->env)->CallBooleanMethod(dr->env, dr->list, dr->add, o);
    check_exception(dr->env);
    (*dr->env)->DeleteLocalRef(dr->env, o);
}

static void draw_rect(Draw *dr, float x, float y, float w, float h, int color)
{
    draw_add(dr, (*dr->env)->CallObjectMethod(dr->env, dr->factory, dr->rect, x, y, w, h, color, NULL));
}

static jobject draw_font(Draw *dr, Fonts *fonts, int fi)
{
    if (!dr->fonts) { dr->nfonts = fonts->n; dr->fonts = calloc(fonts->n, sizeof(jobject)); }
    if (fi >= dr->nfonts) return NULL;
    if (!dr->fonts[fi]) dr->fonts[fi] = create_font(dr->env, dr->fontFactory, &fonts->e[fi]);
    return dr->fonts[fi];
}

static void draw_text(Draw *dr, Page *p, Box *b, long s, long e, int color, const char *decoration)
{
    JNIEnv *env = dr->env;
    float x0 = box_x_at(p, b, s), x1 = box_x_at(p, b, e);
    jstring text = doc_substring(env, p->doc, s, e), deco = new_string(env, decoration ? decoration : "");
    draw_add(dr, (*env)->CallObjectMethod(env, dr->factory, dr->text, x0, b->y, x1 - x0, b->h, text,
                                          draw_font(dr, p->fonts, b->font), 1, color, deco, NULL));
    (*env)->DeleteLocalRef(env, text); (*env)->DeleteLocalRef(env, deco);
}

static int is_hidden(JNIEnv *env, Node *n, jobjectArray hidden)
{
    int count = hidden ? (*env)->GetArrayLength(env, hidden) : 0;
    if (!count) return 0;
    for (Node *s = node_section(n); s; s = node_section(s->parent)) {
        const char *id = props_get(&s->props, "id");
        for (int i = 0; id && i < count; i++) {
            jstring js = (*env)->GetObjectArrayElement(env, hidden, i);
            char *v = get_utf(env, js);
            int eq = v && strcmp(v, id) == 0;
            free(v); (*env)->DeleteLocalRef(env, js);
            if (eq) return 1;
        }
    }
    return 0;
}

static const char *image_name(Node *n)
{
    const char *v = node_prop(n, "filename");
    if (!v) v = node_prop(n, "src");
    if (!v) v = node_prop(n, "image");
    return v;
}

/* Builds the page's drawables: section backgrounds and borders, selection highlights, text runs
 * and images, leaving out the sections named in hidden. */
static jobjectArray page_drawables(JNIEnv *env, jobject owner, Page *p, jobjectArray selections, jobjectArray hidden, const char *blankText)
{
    jclass oc = (*env)->GetObjectClass(env, owner);
    Draw dr;
    memset(&dr, 0, sizeof(dr));
    dr.env = env;
    dr.factory = (*env)->GetObjectField(env, owner, (*env)->GetFieldID(env, oc, "mDrawableFactory", "L" PKG "drawable/DrawableFactory;"));
    dr.fontFactory = (*env)->GetObjectField(env, owner, (*env)->GetFieldID(env, oc, "mFontFactory", "L" PKG "FontFactory;"));
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    dr.list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
    dr.add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    jclass fc = (*env)->FindClass(env, PKG "drawable/DrawableFactory");
    dr.rect = (*env)->GetMethodID(env, fc, "createRectDrawable", "(FFFFI[F)L" PKG "drawable/RectDrawable;");
    dr.text = (*env)->GetMethodID(env, fc, "createTextDrawable",
        "(FFFFLjava/lang/String;L" PKG "Font;IILjava/lang/String;[F)L" PKG "drawable/TextDrawable;");
    dr.image = (*env)->GetMethodID(env, fc, "createImageDrawable", "(FFFFLjava/lang/String;Ljava/lang/String;I)L" PKG "drawable/ImageDrawable;");
    dr.border = (*env)->GetMethodID(env, fc, "createBorderDrawable", "(FFFF[F[I[Ljava/lang/String;[F)L" PKG "drawable/BorderDrawable;");

    int nsel = selections ? (*env)->GetArrayLength(env, selections) : 0;
    jlong *selOff = calloc(nsel + 1, sizeof(jlong)), *selLen = calloc(nsel + 1, sizeof(jlong));
    jint *selHi = calloc(nsel + 1, sizeof(jint)), *selText = calloc(nsel + 1, sizeof(jint));
    for (int i = 0; i < nsel; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, selections, i);
        if (!s) continue;
        jclass sc = (*env)->GetObjectClass(env, s);
        selOff[i] = (*env)->GetLongField(env, s, (*env)->GetFieldID(env, sc, "offset", "J"));
        selLen[i] = (*env)->GetLongField(env, s, (*env)->GetFieldID(env, sc, "length", "J"));
        selHi[i] = (*env)->GetIntField(env, s, (*env)->GetFieldID(env, sc, "highlightColor", "I"));
        selText[i] = (*env)->GetIntField(env, s, (*env)->GetFieldID(env, sc, "textColor", "I"));
        (*env)->DeleteLocalRef(env, s);
    }

    int content = 0;
    for (int i = 0; dr.factory && i < p->nboxes; i++) {
        Box *b = p->boxes[i];
        if (is_hidden(env, b->node, hidden)) continue;
        if (b->kind == 's') {
            if (b->node == p->doc->root) continue;
            int bg = parse_color(node_prop(b->node, "background-color"));
            if (bg) draw_rect(&dr, b->x, b->y, b->w, b->h, bg);
            float bw = atof_len(node_prop(b->node, "border-width"));
            if (bw > 0) {
                float widths[4] = { bw, bw, bw, bw };
                int c = parse_color(node_prop(b->node, "border-color")), colors[4] = { c ? c : (int)0xff000000, 0, 0, 0 };
                colors[1] = colors[2] = colors[3] = colors[0];
                const char *style = node_prop(b->node, "border-style");
                jfloatArray jw = (*env)->NewFloatArray(env, 4);
                jintArray jc = (*env)->NewIntArray(env, 4);
                (*env)->SetFloatArrayRegion(env, jw, 0, 4, widths);
                (*env)->SetIntArrayRegion(env, jc, 0, 4, colors);
                jobjectArray js = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
                jstring st = new_string(env, style ? style : "solid");
                for (int k = 0; k < 4; k++) (*env)->SetObjectArrayElement(env, js, k, st);
                draw_add(&dr, (*env)->CallObjectMethod(env, dr.factory, dr.border, b->x, b->y, b->w, b->h, jw, jc, js, NULL));
                (*env)->DeleteLocalRef(env, jw); (*env)->DeleteLocalRef(env, jc);
                (*env)->DeleteLocalRef(env, js); (*env)->DeleteLocalRef(env, st);
            }
        } else if (b->kind == 'o') {
            content = 1;
            const char *name = image_name(b->node);
            jstring type = Java_net_jalsavo_papyrus_sbml_Object_nativeGetType(env, NULL, H(b));
            const char *ts = (*env)->GetStringUTFChars(env, type, NULL);
            int image = (strcmp(ts, "image") == 0 || strcmp(ts, "sbml:image") == 0);
            (*env)->ReleaseStringUTFChars(env, type, ts);
            (*env)->DeleteLocalRef(env, type);
            if (image && name) {
                const char *method = node_prop(b->node, "method");
                jstring jn = new_string(env, name), jm = new_string(env, method ? method : "stretch");
                draw_add(&dr, (*env)->CallObjectMethod(env, dr.factory, dr.image, b->x, b->y, b->w, b->h, jn, jm, 0));
                (*env)->DeleteLocalRef(env, jn); (*env)->DeleteLocalRef(env, jm);
            }
        } else {
            content = 1;
            Node *e = b->node->parent;
            int color = parse_color(node_deep_prop(e, "color"));
            const char *deco = node_deep_prop(e, "text-decoration");
            Style *hs = styled(e, "highlight-color");
            if (hs) draw_rect(&dr, b->x, b->y, b->w, b->h, parse_color(props_get(&hs->props, "highlight-color")));
            /* Runs of characters with the same selection state. */
            long s = b->offset, end = b->offset + b->length;
            while (s < end) {
                int sel = -1;
                for (int k = 0; k < nsel && sel < 0; k++) if (s >= selOff[k] && s < selOff[k] + selLen[k]) sel = k;
                long e2 = s + 1;
                while (e2 < end) {
                    int sel2 = -1;
                    for (int k = 0; k < nsel && sel2 < 0; k++) if (e2 >= selOff[k] && e2 < selOff[k] + selLen[k]) sel2 = k;
                    if (sel2 != sel) break;
                    e2++;
                }
                if (sel >= 0) {
                    float x0 = box_x_at(p, b, s), x1 = box_x_at(p, b, e2);
                    draw_rect(&dr, x0, b->y, x1 - x0, b->h, selHi[sel]);
                }
                draw_text(&dr, p, b, s, e2, sel >= 0 ? selText[sel] : color, deco);
                s = e2;
            }
        }
    }
    if (!content && blankText && *blankText && dr.factory) {
        /* An empty page shows the blank text in the middle, in the document's font. */
        int fi = font_index(env, p->fonts, dr.fontFactory, p->doc->root);
        jobject font = draw_font(&dr, p->fonts, fi);
        jclass fcls = (*env)->FindClass(env, PKG "Font");
        jstring bt = new_string(env, blankText), deco = new_string(env, "");
        float w = font ? (*env)->CallFloatMethod(env, font, (*env)->GetMethodID(env, fcls, "measureText", "(Ljava/lang/String;)F"), bt) : 0;
        float hgt = p->fonts->e[fi].ascent - p->fonts->e[fi].descent;
        check_exception(env);
        draw_add(&dr, (*env)->CallObjectMethod(env, dr.factory, dr.text, (p->layout[0] - w) / 2, (p->layout[1] - hgt) / 2, w, hgt,
                                               bt, font, 1, 0, deco, NULL));
        (*env)->DeleteLocalRef(env, bt); (*env)->DeleteLocalRef(env, deco);
    }
    free(selOff); free(selLen); free(selHi); free(selText);
    for (int i = 0; i < dr.nfonts; i++) if (dr.fonts[i]) (*env)->DeleteLocalRef(env, dr.fonts[i]);
    free(dr.fonts);

    jint n = (*env)->CallIntMethod(env, dr.list, (*env)->GetMethodID(env, lc, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, PKG "drawable/Drawable"), NULL);
    for (int i = 0; i < n; i++) {
        jobject o = (*env)->CallObjectMethod(env, dr.list, get, i);
        (*env)->SetObjectArrayElement(env, r, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Page_nativeGetDrawables(JNIEnv *env, jobject thiz, jlong h,
    jobjectArray selections, jobjectArray contents)
{ return page_drawables(env, thiz, P(Page, h), selections, contents, NULL); }

/* ------------------------------------------------------------------------------------------ */
/* books                                                                                      */

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeDisposeBook(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; if (h) book_release(P(Book, h)); }

JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetLayout(JNIEnv *env, jobject thiz, jlong h)
{
    (void)thiz;
    Book *b = P(Book, h);
    jclass c = (*env)->FindClass(env, PKG "Book$Layout");
    jobject lo = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    static const char *fields[] = { "pageWidth", "pageHeight", "pageMarginTop", "pageMarginBottom", "pageMarginLeft",
        "pageMarginRight", "pageGutterLeft", "pageGutterRight", "statusBarHeight", "edgeBottom" };
    for (int i = 0; i < 10; i++) (*env)->SetFloatField(env, lo, (*env)->GetFieldID(env, c, fields[i], "F"), b->layout[i]);
    (*env)->SetBooleanField(env, lo, (*env)->GetFieldID(env, c, "isTwoSided", "Z"), (jboolean)b->twoSided);
    (*env)->SetIntField(env, lo, (*env)->GetFieldID(env, c, "pageDirection", "I"), b->direction);
    return lo;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetDocument(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return H(P(Book, h)->doc->root); }

static jlongArray sections_with(JNIEnv *env, Book *b, const char *key)
{
    Doc *d = b->doc;
    jlong *v = calloc(d->nall + 1, sizeof(jlong));
    int n = 0;
    for (int i = 0; i < d->nall; i++) if (d->all[i]->section && node_prop(d->all[i], key)) v[n++] = H(d->all[i]);
    jlongArray r = long_array(env, v, n);
    free(v);
    return r;
}

JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetTocSections(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; return sections_with(env, P(Book, h), "toc"); }

JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetEpisodeSections(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; return sections_with(env, P(Book, h), "episode"); }

JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetReadingTrackSections(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; return sections_with(env, P(Book, h), "reading-track"); }

JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetAudioTrackSections(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; return sections_with(env, P(Book, h), "audio-track"); }

JNIEXPORT jlongArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetExamSections(JNIEnv *env, jobject thiz, jlong h)
{ (void)thiz; return sections_with(env, P(Book, h), "exam"); }

JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetPageCount(JNIEnv *env, jobject thiz, jlong h)
{ (void)env; (void)thiz; return P(Book, h)->npages; }

/* Each page handle handed out keeps the book alive until its Page wrapper is disposed. */
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetPageAt(JNIEnv *env, jobject thiz, jlong h, jint index)
{
    (void)env; (void)thiz;
    Book *b = P(Book, h);
    if (index < 0 || index >= b->npages) return 0;
    b->refs++;
    return H(b->pages[index]);
}

JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeConvertOffsetToPageIndex(JNIEnv *env, jobject thiz, jlong h, jlong off)
{
    (void)env; (void)thiz;
    Book *b = P(Book, h);
    if (off < 0 || b->npages == 0) return -1;
    for (int i = 0; i < b->npages; i++) if (off < b->pages[i]->end) return i;
    return b->npages - 1;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeConvertPageIndexToOffset(JNIEnv *env, jobject thiz, jlong h, jint index)
{
    (void)env; (void)thiz;
    Book *b = P(Book, h);
    return (index >= 0 && index < b->npages) ? b->pages[index]->begin : -1;
}

/* The offset of the first match at or after from, or -1. */
JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeSearchText(JNIEnv *env, jobject thiz, jlong h, jstring text, jlong from)
{
    (void)thiz;
    Doc *d = P(Book, h)->doc;
    if (!text) return -1;
    int n = (*env)->GetStringLength(env, text);
    const jchar *s = (*env)->GetStringChars(env, text, NULL);
    jlong found = -1;
    for (long i = from < 0 ? 0 : from; n > 0 && i + n <= d->len && found < 0; i++) {
        if (memcmp(d->text + i, s, n * sizeof(jchar)) == 0) found = i;
    }
    (*env)->ReleaseStringChars(env, text, s);
    return found;
}

JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetPageBackgroundContext(JNIEnv *env, jobject thiz, jlong h, jint index)
{
    (void)thiz;
    Book *b = P(Book, h);
    return (index >= 0 && index < b->npages) ? background_context(env, b->pages[index]) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_net_jalsavo_papyrus_sbml_Book_nativeGetPageDrawables(JNIEnv *env, jobject thiz, jlong h, jint index,
    jboolean autolayout, jstring blankText, jint width, jint height, jobjectArray selections, jobjectArray contents)
{
    (void)autolayout; (void)width; (void)height;
    Book *b = P(Book, h);
    if (index < 0 || index >= b->npages) return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, PKG "drawable/Drawable"), NULL);
    char *blank = get_utf(env, blankText);
    jobjectArray r = page_drawables(env, thiz, b->pages[index], selections, contents, blank);
    free(blank);
    return r;
}

/* ------------------------------------------------------------------------------------------ */
/* image registry                                                                             */

typedef struct { char **names; int n; } Registry;

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_sbml_ImageRegistry_nativeCreateImageRegistry(JNIEnv *env, jobject thiz, jobjectArray names)
{
    (void)thiz;
    Registry *r = calloc(1, sizeof(Registry));
    int n = names ? (*env)->GetArrayLength(env, names) : 0;
    r->names = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, names, i);
        if (s) r->names[r->n++] = get_utf(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return H(r);
}

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_ImageRegistry_nativeDisposeImageRegistry(JNIEnv *env, jobject thiz, jlong h)
{
    (void)env; (void)thiz;
    Registry *r = P(Registry, h);
    if (!r) return;
    for (int i = 0; i < r->n; i++) free(r->names[i]);
    free(r->names); free(r);
}

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_sbml_ImageRegistry_nativeAddFileName(JNIEnv *env, jobject thiz, jlong h, jstring name)
{
    (void)thiz;
    Registry *r = P(Registry, h);
    if (!r || !name) return;
    r->names = realloc(r->names, (r->n + 1) * sizeof(char *));
    r->names[r->n++] = get_utf(env, name);
}

/* Length of a name without its extension. */
static size_t stem_len(const char *s)
{
    const char *dot = strrchr(s, '.'), *slash = strrchr(s, '/');
    return (dot && (!slash || dot > slash)) ? (size_t)(dot - s) : strlen(s);
}

/* Picks the file for an image name: the name itself when registered, else "stem-XXXX@D.ext" (the
 * name that the app's PapyrusBookMigrator gives), whose four role characters (screen size, aspect
 * ratio, orientation, page sides) and density D ('u' or '0' for any) match the target suffix best,
 * else "stem.ext" with any extension. */
JNIEXPORT jobject JNICALL Java_net_jalsavo_papyrus_sbml_ImageRegistry_nativeSelectImage(JNIEnv *env, jobject thiz, jlong h, jstring path,
    jcharArray suffix)
{
    (void)thiz;
    Registry *r = P(Registry, h);
    char *want = get_utf(env, path);
    if (!r || !want) { free(want); return NULL; }
    jchar target[5] = { 0, 0, 0, 0, 0 };
    if (suffix && (*env)->GetArrayLength(env, suffix) >= 5) (*env)->GetCharArrayRegion(env, suffix, 0, 5, target);
    size_t stem = stem_len(want);
    const char *best = NULL;
    int bestScore = -1;
    for (int i = 0; i < r->n; i++) {
        const char *f = r->names[i];
        int score = -1;
        if (strcmp(f, want) == 0) score = 100;
        else if (strncmp(f, want, stem) == 0) {
            const char *rest = f + stem;
            if (rest[0] == '.' && strchr(rest + 1, '.') == NULL) score = 1;
            else if (rest[0] == '-' && strlen(rest) >= 7 && rest[5] == '@' && (rest[7] == '.' || rest[7] == 0)) {
                score = 2;
                for (int k = 0; k < 5 && score > 0; k++) {
                    char c = rest[k < 4 ? 1 + k : 6];
                    if (target[k] && c == (char)target[k]) score += 2;
                    else if (c == 'u' || c == '0') score += 1;
                    else if (k != 4) score = -1;   /* any density may be scaled */
                }
            }
        }
        if (score > bestScore) { bestScore = score; best = f; }
    }
    jobject spec = NULL;
    if (best) {
        jclass c = (*env)->FindClass(env, PKG "ImageSpec");
        jstring js = new_string(env, best);
        spec = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;F)V"), js, 1.0f);
    }
    free(want);
    return spec;
}
