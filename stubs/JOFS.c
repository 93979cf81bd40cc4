/*
 * Stand-in for the native object-file reader behind JOFS (libJOFS.so); the original cannot be had.
 * It reads ELF object files (32- and 64-bit, either byte order) with libelf, their DWARF
 * compilation units, subprograms and line tables with libdw, and demangles C++ names with
 * __cxa_demangle. Only the natives that the Java code calls are here.
 *
 * Handles are pointers: createOFS gives a reader context, readObjectFile a file, getSymbol and
 * the like a symbol, getSection a section. A 0 handle or an index out of range answers 0, false,
 * -1 or "".
 */
#include <jni.h>
#include <gelf.h>
#include <elfutils/libdw.h>
#include <dwarf.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#ifndef EM_TI_C2000
#define EM_TI_C2000 141
#endif
#ifndef EM_TI_C5500
#define EM_TI_C5500 142
#endif

extern char *__cxa_demangle(const char *mangled, char *buffer, size_t *length, int *status);

/* Ordinals of JOFS.eSymbolType and JOFS.ofs_Disassembly_State_Size */
enum { SYM_VARIABLE = 1, SYM_USER_LABEL = 2, SYM_FUNCTION = 4, SYM_ABS = 5, SYM_OTHER = 6 };
enum { STATE_16 = 1, STATE_32 = 2 };

typedef struct ofs_file ofs_file;

typedef struct {
    char *name;
    uint64_t addr, load_addr, size, flags;
    unsigned char *data;            /* the contents, NULL when the file holds none */
    uint64_t data_size;
} section_t;

typedef struct {
    char *mangled, *name, *library;
    uint64_t value, size;
    int type, shndx, order, inlined;
} symbol_t;

typedef struct { uint64_t addr; char *src; long line, col; int shndx, order; } row_t;
typedef struct { uint64_t start, end; int state, shndx; } range_t;

struct ofs_file {
    int machine, big;
    int nsec; section_t *sec;
    int nsym; symbol_t *sym;
    symbol_t **by_addr, **by_name, **labels; int nlabels;
    int nrow; row_t *row;
    int nrange; range_t *range;
    ofs_file *next;
};

typedef struct {
    int target;                     /* -1 while no byte order is set, else 1 for big-endian */
    int machine;
    char error[1024];
    ofs_file *files;
} ofs_t;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_ti_dvt_ofssymbolmanager_JOFS_##name
#define PTR(type, h) ((type *)(intptr_t)(h))
#define HANDLE(p) ((jlong)(intptr_t)(p))

static jstring str(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s ? s : "");
}

/* A copy of the string, "" for NULL */
static char *copy(const char *s)
{
    return strdup(s ? s : "");
}

/* The demangled name of a mangled C++ name, with or without its parameters; "" for others. */
static char *demangle(const char *name, int params)
{
    int status;
    char *d, *p, *end;
    if (strncmp(name, "_Z", 2) != 0 || (d = __cxa_demangle(name, NULL, NULL, &status)) == NULL)
        return strdup("");
    end = strrchr(d, ')');
    if (!params && end != NULL && strstr(end, "::") == NULL) {
        int depth = 0;
        for (p = end; p >= d; p--) {
            if (*p == ')')
                depth++;
            else if (*p == '(' && --depth == 0) {
                *p = 0;
                break;
            }
        }
    }
    return d;
}

static int is_mapping(const char *name)
{
    return name[0] == '$' && name[1] != 0 && strchr("atd", name[1]) != NULL && (name[2] == 0 || name[2] == '.');
}

static int by_value(const void *a, const void *b)
{
    const symbol_t *x = *(symbol_t * const *)a, *y = *(symbol_t * const *)b;
    if (x->value != y->value)
        return x->value < y->value ? -1 : 1;
    return x->order - y->order;
}

static int by_name(const void *a, const void *b)
{
    const symbol_t *x = *(symbol_t * const *)a, *y = *(symbol_t * const *)b;
    int c = strcmp(x->name, y->name);
    return c ? c : x->order - y->order;
}

static int by_row(const void *a, const void *b)
{
    const row_t *x = a, *y = b;
    if (x->addr != y->addr)
        return x->addr < y->addr ? -1 : 1;
    return x->order - y->order;
}

static int by_start(const void *a, const void *b)
{
    const range_t *x = a, *y = b;
    if (x->shndx != y->shndx)
        return x->shndx - y->shndx;
    return x->start < y->start ? -1 : x->start > y->start;
}

/* The ELF index of the allocated section holding the address, 0 when none does. */
static int section_of(ofs_file *f, uint64_t addr)
{
    for (int i = 0; i < f->nsec; i++)
        if ((f->sec[i].flags & SHF_ALLOC) && addr >= f->sec[i].addr && addr - f->sec[i].addr < f->sec[i].size)
            return i + 1;
    return 0;
}

/* Marks the functions at a subprogram's low pc whose DWARF says they are inlined. */
static void walk_subprograms(ofs_file *f, Dwarf_Die *die)
{
    Dwarf_Die child;
    if (dwarf_child(die, &child) != 0)
        return;
    do {
        Dwarf_Addr lo;
        Dwarf_Attribute attr;
        Dwarf_Word value;
        if (dwarf_tag(&child) == DW_TAG_subprogram && dwarf_lowpc(&child, &lo) == 0
            && dwarf_attr_integrate(&child, DW_AT_inline, &attr) != NULL && dwarf_formudata(&attr, &value) == 0
            && (value == DW_INL_inlined || value == DW_INL_declared_inlined)) {
            for (int i = 0; i < f->nsym; i++)
                if (f->sym[i].type == SYM_FUNCTION && f->sym[i].value == lo)
                    f->sym[i].inlined = 1;
        }
        walk_subprograms(f, &child);
    } while (dwarf_siblingof(&child, &child) == 0);
}

static void read_dwarf(ofs_file *f, Elf *elf)
{
    Dwarf *dw = dwarf_begin_elf(elf, DWARF_C_READ, NULL);
    Dwarf_Off off = 0, next;
    size_t header_size;
    if (dw == NULL)
        return;
    while (dwarf_nextcu(dw, off, &next, &header_size, NULL, NULL, NULL) == 0) {
        Dwarf_Die cu;
        Dwarf_Lines *lines;
        size_t nlines;
        if (dwarf_offdie(dw, off + header_size, &cu) != NULL) {
            Dwarf_Addr base, lo, hi;
            ptrdiff_t r = 0;
            while ((r = dwarf_ranges(&cu, r, &base, &lo, &hi)) > 0)
                for (int i = 0; i < f->nsym; i++)
                    if (f->sym[i].library == NULL && f->sym[i].value >= lo && f->sym[i].value < hi)
                        f->sym[i].library = copy(dwarf_diename(&cu));
            walk_subprograms(f, &cu);
            if (dwarf_getsrclines(&cu, &lines, &nlines) == 0) {
                f->row = realloc(f->row, (f->nrow + nlines) * sizeof(row_t));
                for (size_t j = 0; j < nlines; j++) {
                    Dwarf_Line *line = dwarf_onesrcline(lines, j);
                    bool end_sequence = false;
                    int lineno = 0, col = 0;
                    row_t *row = &f->row[f->nrow];
                    dwarf_lineendsequence(line, &end_sequence);
                    if (end_sequence || dwarf_lineaddr(line, &row->addr) != 0)
                        continue;
                    dwarf_lineno(line, &lineno);
                    dwarf_linecol(line, &col);
                    row->line = lineno;
                    row->col = col;
                    row->src = copy(dwarf_linesrc(line, NULL, NULL));
                    row->shndx = section_of(f, row->addr);
                    row->order = f->nrow++;
                }
            }
        }
        off = next;
    }
    dwarf_end(dw);
}

/* ARM mapping symbols: $a starts a 32-bit run, $t a 16-bit run, $d ends one. */
static void read_state_ranges(ofs_file *f, range_t *map, int nmap)
{
    qsort(map, nmap, sizeof(range_t), by_start);
    f->range = calloc(nmap + 1, sizeof(range_t));
    for (int i = 0; i < nmap; i++) {
        section_t *s = &f->sec[map[i].shndx - 1];
        uint64_t end = (i + 1 < nmap && map[i + 1].shndx == map[i].shndx) ? map[i + 1].start : s->addr + s->size;
        if (map[i].state != 0 && map[i].start < end) {
            f->range[f->nrange] = map[i];
            f->range[f->nrange++].end = end;
        }
    }
}

static void read_symbols(ofs_file *f, Elf *elf, Elf_Scn *scn)
{
    GElf_Shdr sh;
    Elf_Data *data = elf_getdata(scn, NULL);
    size_t n;
    int nmap = 0;
    range_t *map;
    gelf_getshdr(scn, &sh);
    n = sh.sh_entsize ? sh.sh_size / sh.sh_entsize : 0;
    f->sym = calloc(n + 1, sizeof(symbol_t));
    map = calloc(n + 1, sizeof(range_t));
    for (size_t i = 1; i < n; i++) {
        GElf_Sym st;
        const char *name;
        int type;
        symbol_t *s = &f->sym[f->nsym];
        if (gelf_getsym(data, i, &st) == NULL || (name = elf_strptr(elf, sh.sh_link, st.st_name)) == NULL)
            continue;
        type = GELF_ST_TYPE(st.st_info);
        if (name[0] == 0 || st.st_shndx == SHN_UNDEF || type == STT_FILE || type == STT_SECTION)
            continue;
        if (is_mapping(name)) {
            if (f->machine == EM_ARM && st.st_shndx <= (unsigned)f->nsec) {
                map[nmap].start = st.st_value;
                map[nmap].shndx = st.st_shndx;
                map[nmap++].state = name[1] == 'a' ? STATE_32 : name[1] == 't' ? STATE_16 : 0;
            }
            continue;
        }
        s->order = f->nsym++;
        s->mangled = strdup(name);
        s->name = demangle(name, 1);
        if (s->name[0] == 0) {
            free(s->name);
            s->name = strdup(name);
        }
        s->value = st.st_value;
        if (f->machine == EM_ARM && type == STT_FUNC)
            s->value &= ~(uint64_t)1;
        s->size = st.st_size;
        s->shndx = st.st_shndx >= SHN_LORESERVE ? -1 : st.st_shndx;
        if (type == STT_FUNC)
            s->type = SYM_FUNCTION;
        else if (type == STT_OBJECT)
            s->type = SYM_VARIABLE;
        else if (type == STT_NOTYPE && s->shndx > 0)
            s->type = SYM_USER_LABEL;
        else if (st.st_shndx == SHN_ABS)
            s->type = SYM_ABS;
        else
            s->type = SYM_OTHER;
    }
    read_state_ranges(f, map, nmap);
    free(map);
}

static void sort_by_address(ofs_file *f)
{
    qsort(f->by_addr, f->nsym, sizeof(symbol_t *), by_value);
    qsort(f->row, f->nrow, sizeof(row_t), by_row);
    qsort(f->range, f->nrange, sizeof(range_t), by_start);
}

static ofs_file *read_file(ofs_t *ofs, const char *path)
{
    int fd = open(path, O_RDONLY);
    Elf *elf;
    GElf_Ehdr eh;
    ofs_file *f;
    size_t shnum = 0, shstrndx = 0, phnum = 0;
    Elf_Scn *symtab = NULL, *dynsym = NULL;
    if (fd < 0) {
        snprintf(ofs->error, sizeof ofs->error, "Unable to open %s", path);
        return NULL;
    }
    elf = elf_begin(fd, ELF_C_READ, NULL);
    if (elf == NULL || elf_kind(elf) != ELF_K_ELF || gelf_getehdr(elf, &eh) == NULL) {
        snprintf(ofs->error, sizeof ofs->error, "%s is not an ELF file", path);
        elf_end(elf);
        close(fd);
        return NULL;
    }
    f = calloc(1, sizeof(ofs_file));
    f->machine = eh.e_machine;
    f->big = eh.e_ident[EI_DATA] == ELFDATA2MSB;
    elf_getshdrnum(elf, &shnum);
    elf_getshdrstrndx(elf, &shstrndx);
    elf_getphdrnum(elf, &phnum);
    f->nsec = shnum > 0 ? (int)shnum - 1 : 0;
    f->sec = calloc(f->nsec + 1, sizeof(section_t));
    for (size_t i = 1; i < shnum; i++) {
        Elf_Scn *scn = elf_getscn(elf, i);
        GElf_Shdr sh;
        section_t *s = &f->sec[i - 1];
        if (scn == NULL || gelf_getshdr(scn, &sh) == NULL) {
            s->name = strdup("");
            continue;
        }
        s->name = copy(elf_strptr(elf, shstrndx, sh.sh_name));
        s->addr = s->load_addr = sh.sh_addr;
        s->size = sh.sh_size;
        s->flags = sh.sh_flags;
        for (size_t p = 0; p < phnum && (sh.sh_flags & SHF_ALLOC); p++) {
            GElf_Phdr ph;
            if (gelf_getphdr(elf, p, &ph) != NULL && ph.p_type == PT_LOAD
                && sh.sh_addr >= ph.p_vaddr && sh.sh_addr - ph.p_vaddr < ph.p_memsz) {
                s->load_addr = ph.p_paddr + sh.sh_addr - ph.p_vaddr;
                break;
            }
        }
        if (sh.sh_type != SHT_NOBITS) {
            Elf_Data *d = elf_rawdata(scn, NULL);
            if (d != NULL && d->d_buf != NULL && d->d_size > 0) {
                s->data = malloc(d->d_size);
                memcpy(s->data, d->d_buf, d->d_size);
                s->data_size = d->d_size;
            }
        }
        if (sh.sh_type == SHT_SYMTAB)
            symtab = scn;
        else if (sh.sh_type == SHT_DYNSYM)
            dynsym = scn;
    }
    if (symtab != NULL || dynsym != NULL)
        read_symbols(f, elf, symtab != NULL ? symtab : dynsym);
    read_dwarf(f, elf);
    elf_end(elf);
    close(fd);

    f->by_addr = calloc(f->nsym + 1, sizeof(symbol_t *));
    f->by_name = calloc(f->nsym + 1, sizeof(symbol_t *));
    f->labels = calloc(f->nsym + 1, sizeof(symbol_t *));
    for (int i = 0; i < f->nsym; i++) {
        f->by_addr[i] = f->by_name[i] = &f->sym[i];
        if (f->sym[i].type == SYM_USER_LABEL)
            f->labels[f->nlabels++] = &f->sym[i];
    }
    sort_by_address(f);
    qsort(f->by_name, f->nsym, sizeof(symbol_t *), by_name);
    qsort(f->labels, f->nlabels, sizeof(symbol_t *), by_name);
    return f;
}

static void free_file(ofs_file *f)
{
    for (int i = 0; i < f->nsec; i++) {
        free(f->sec[i].name);
        free(f->sec[i].data);
    }
    for (int i = 0; i < f->nsym; i++) {
        free(f->sym[i].mangled);
        free(f->sym[i].name);
        free(f->sym[i].library);
    }
    for (int i = 0; i < f->nrow; i++)
        free(f->row[i].src);
    free(f->sec);
    free(f->sym);
    free(f->by_addr);
    free(f->by_name);
    free(f->labels);
    free(f->row);
    free(f->range);
    free(f);
}

/* The reader context */

FN(jlong, createOFS)(JNIEnv *env, jclass cls)
{
    ofs_t *ofs = calloc(1, sizeof(ofs_t));
    elf_version(EV_CURRENT);
    ofs->target = -1;
    return HANDLE(ofs);
}

FN(void, deleteOFS)(JNIEnv *env, jclass cls, jlong h)
{
    ofs_t *ofs = PTR(ofs_t, h);
    if (ofs == NULL)
        return;
    while (ofs->files != NULL) {
        ofs_file *next = ofs->files->next;
        free_file(ofs->files);
        ofs->files = next;
    }
    free(ofs);
}

FN(void, setTargetEndian)(JNIEnv *env, jclass cls, jlong h, jboolean big)
{
    if (h != 0)
        PTR(ofs_t, h)->target = big ? 1 : 0;
}

FN(void, doOptionalCodeComposerEnhancements)(JNIEnv *env, jclass cls, jlong h)
{
    /* Nothing in this reader depends on the optional enhancements. */
}

FN(jlong, readObjectFile)(JNIEnv *env, jclass cls, jlong h, jstring jpath)
{
    ofs_t *ofs = PTR(ofs_t, h);
    const char *path;
    ofs_file *f;
    if (ofs == NULL || jpath == NULL)
        return 0;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    f = read_file(ofs, path);
    if (f != NULL) {
        f->next = ofs->files;
        ofs->files = f;
        ofs->machine = f->machine;
        if (ofs->target >= 0 && ofs->target != f->big)
            snprintf(ofs->error, sizeof ofs->error, "%s is %s-endian, but the target is %s-endian", path,
                     f->big ? "big" : "little", ofs->target ? "big" : "little");
        else
            strcpy(ofs->error, "0");
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return HANDLE(f);
}

FN(jstring, getOFSErrorMessage)(JNIEnv *env, jclass cls, jlong h)
{
    return str(env, h != 0 ? PTR(ofs_t, h)->error : "");
}

static int word_addressed(jlong h)
{
    return h != 0 && (PTR(ofs_t, h)->machine == EM_TI_C2000 || PTR(ofs_t, h)->machine == EM_TI_C5500);
}

FN(jint, byteToLoc)(JNIEnv *env, jclass cls, jlong h, jint bytes)
{
    return word_addressed(h) ? bytes / 2 : bytes;
}

FN(jint, locToByte)(JNIEnv *env, jclass cls, jlong h, jint locations)
{
    return word_addressed(h) ? locations * 2 : locations;
}

/* The file */

FN(jboolean, isBigEndian)(JNIEnv *env, jclass cls, jlong h)
{
    return h != 0 && PTR(ofs_file, h)->big;
}

FN(jstring, demangle)(JNIEnv *env, jclass cls, jlong h, jstring jname, jboolean params)
{
    const char *name;
    char *d;
    jstring result;
    if (jname == NULL)
        return str(env, "");
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    d = demangle(name, params);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    result = str(env, d);
    free(d);
    return result;
}

FN(jint, get_1num_1state_1ranges)(JNIEnv *env, jclass cls, jlong h)
{
    return h != 0 ? PTR(ofs_file, h)->nrange : 0;
}

FN(void, get_1state_1range)(JNIEnv *env, jclass cls, jlong h, jlongArray starts, jlongArray ends, jintArray states)
{
    ofs_file *f = PTR(ofs_file, h);
    int n = (*env)->GetArrayLength(env, starts);
    if (f == NULL)
        return;
    for (int i = 0; i < n && i < f->nrange; i++) {
        jlong start = f->range[i].start, end = f->range[i].end;
        jint state = f->range[i].state;
        (*env)->SetLongArrayRegion(env, starts, i, 1, &start);
        (*env)->SetLongArrayRegion(env, ends, i, 1, &end);
        (*env)->SetIntArrayRegion(env, states, i, 1, &state);
    }
}

/* The symbol tables */

static symbol_t *symbol_at(symbol_t **list, int count, jint index)
{
    return (list != NULL && index >= 0 && index < count) ? list[index] : NULL;
}

FN(jint, getNumGlobalSymbols)(JNIEnv *env, jclass cls, jlong h)
{
    return h != 0 ? PTR(ofs_file, h)->nsym : 0;
}

FN(jlong, getSymbol)(JNIEnv *env, jclass cls, jlong h, jint index)
{
    return h != 0 ? HANDLE(symbol_at(PTR(ofs_file, h)->by_name, PTR(ofs_file, h)->nsym, index)) : 0;
}

FN(jlong, getSymbolSortedByAddress)(JNIEnv *env, jclass cls, jlong h, jint index)
{
    return h != 0 ? HANDLE(symbol_at(PTR(ofs_file, h)->by_addr, PTR(ofs_file, h)->nsym, index)) : 0;
}

FN(jint, getNumLabelSymbols)(JNIEnv *env, jclass cls, jlong h)
{
    return h != 0 ? PTR(ofs_file, h)->nlabels : 0;
}

FN(jlong, getLabelSymbol)(JNIEnv *env, jclass cls, jlong h, jint index)
{
    return h != 0 ? HANDLE(symbol_at(PTR(ofs_file, h)->labels, PTR(ofs_file, h)->nlabels, index)) : 0;
}

FN(jint, findSymbol__JLjava_lang_String_2)(JNIEnv *env, jclass cls, jlong h, jstring jname)
{
    ofs_file *f = PTR(ofs_file, h);
    const char *name;
    int lo = 0, hi;
    if (f == NULL || jname == NULL)
        return -1;
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    hi = f->nsym;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (strcmp(f->by_name[mid]->name, name) < 0)
            lo = mid + 1;
        else
            hi = mid;
    }
    if (lo < f->nsym && strcmp(f->by_name[lo]->name, name) != 0)
        lo = f->nsym;
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return lo < f->nsym ? lo : -1;
}

FN(jint, findClosestSymbol)(JNIEnv *env, jclass cls, jlong h, jlong address)
{
    ofs_file *f = PTR(ofs_file, h);
    int lo = 0, hi;
    if (f == NULL)
        return 0;
    hi = f->nsym;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (f->by_addr[mid]->value < (uint64_t)address)
            lo = mid + 1;
        else
            hi = mid;
    }
    return lo;
}

/* One symbol */

FN(jstring, getSymbolName)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    return str(env, sym != 0 ? PTR(symbol_t, sym)->name : "");
}

FN(jstring, getMangledName)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    return str(env, sym != 0 ? PTR(symbol_t, sym)->mangled : "");
}

FN(jlong, getAbsoluteValue)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    return sym != 0 ? (jlong)PTR(symbol_t, sym)->value : 0;
}

FN(jint, getSymbolType)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    return sym != 0 ? PTR(symbol_t, sym)->type : 0;
}

FN(jint, getSectionNumber)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    return sym != 0 ? PTR(symbol_t, sym)->shndx : -1;
}

FN(jint, getNumLocationRanges)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    return (sym != 0 && PTR(symbol_t, sym)->type == SYM_FUNCTION) ? 1 : 0;
}

FN(void, getLexicalScope)(JNIEnv *env, jclass cls, jlong h, jlong sym, jlongArray starts, jlongArray ends)
{
    symbol_t *s = PTR(symbol_t, sym);
    jlong start, end;
    if (s == NULL || (*env)->GetArrayLength(env, starts) < 1 || (*env)->GetArrayLength(env, ends) < 1)
        return;
    start = s->value;
    end = s->size != 0 ? (jlong)(s->value + s->size) : -1;
    (*env)->SetLongArrayRegion(env, starts, 0, 1, &start);
    (*env)->SetLongArrayRegion(env, ends, 0, 1, &end);
}

FN(jstring, getLibrary)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    return str(env, sym != 0 ? PTR(symbol_t, sym)->library : "");
}

FN(jboolean, getInlined)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    return sym != 0 && PTR(symbol_t, sym)->inlined;
}

FN(jboolean, getTrampoline)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    const char *name = sym != 0 ? PTR(symbol_t, sym)->mangled : "";
    size_t n = strlen(name);
    return n > 9 && strncmp(name, "__", 2) == 0 && strcmp(name + n - 7, "_veneer") == 0;
}

/* The line rows in a function's scope, the first at *first */
static int function_rows(jlong h, jlong sym, int *first)
{
    ofs_file *f = PTR(ofs_file, h);
    symbol_t *s = PTR(symbol_t, sym);
    int n = 0;
    *first = 0;
    if (f == NULL || s == NULL)
        return 0;
    for (int i = 0; i < f->nrow; i++) {
        if (f->row[i].addr >= s->value && f->row[i].addr - s->value < s->size) {
            if (n++ == 0)
                *first = i;
        }
    }
    return n;
}

FN(jint, getNumFunctionLineInfo)(JNIEnv *env, jclass cls, jlong h, jlong sym)
{
    int first;
    return function_rows(h, sym, &first);
}

FN(void, getFunctionLineInfo)(JNIEnv *env, jclass cls, jlong h, jlong sym, jobjectArray files,
                              jlongArray lines, jlongArray cols, jlongArray addrs)
{
    int first, n = function_rows(h, sym, &first);
    int len = (*env)->GetArrayLength(env, files);
    for (int i = 0; i < n && i < len; i++) {
        row_t *row = &PTR(ofs_file, h)->row[first + i];
        jlong line = row->line, col = row->col, addr = row->addr;
        jstring src = str(env, row->src);
        (*env)->SetObjectArrayElement(env, files, i, src);
        (*env)->DeleteLocalRef(env, src);
        (*env)->SetLongArrayRegion(env, lines, i, 1, &line);
        (*env)->SetLongArrayRegion(env, cols, i, 1, &col);
        (*env)->SetLongArrayRegion(env, addrs, i, 1, &addr);
    }
}

/* Moves section index (ELF section index + 1) and all that lies in it by offset. */
FN(jboolean, relocateSection)(JNIEnv *env, jclass cls, jlong h, jlong offset, jint index)
{
    ofs_file *f = PTR(ofs_file, h);
    if (f == NULL || index < 0 || index >= f->nsec)
        return JNI_FALSE;
    f->sec[index].addr += offset;
    f->sec[index].load_addr += offset;
    for (int i = 0; i < f->nsym; i++)
        if (f->sym[i].shndx == index + 1)
            f->sym[i].value += offset;
    for (int i = 0; i < f->nrow; i++)
        if (f->row[i].shndx == index + 1)
            f->row[i].addr += offset;
    for (int i = 0; i < f->nrange; i++)
        if (f->range[i].shndx == index + 1) {
            f->range[i].start += offset;
            f->range[i].end += offset;
        }
    sort_by_address(f);
    return JNI_TRUE;
}

/* The sections */

FN(jint, getNumSections)(JNIEnv *env, jclass cls, jlong h)
{
    return h != 0 ? PTR(ofs_file, h)->nsec : 0;
}

FN(jlong, getSection)(JNIEnv *env, jclass cls, jlong h, jint index)
{
    ofs_file *f = PTR(ofs_file, h);
    return (f != NULL && index >= 0 && index < f->nsec) ? HANDLE(&f->sec[index]) : 0;
}

FN(jstring, getSectionName)(JNIEnv *env, jclass cls, jlong sec)
{
    return str(env, sec != 0 ? PTR(section_t, sec)->name : "");
}

FN(jlong, getSectionAddress)(JNIEnv *env, jclass cls, jlong sec)
{
    return sec != 0 ? (jlong)PTR(section_t, sec)->addr : 0;
}

FN(jlong, getSectionLoadAddress)(JNIEnv *env, jclass cls, jlong sec)
{
    return sec != 0 ? (jlong)PTR(section_t, sec)->load_addr : 0;
}

FN(jlong, getSectionLength)(JNIEnv *env, jclass cls, jlong sec)
{
    return sec != 0 ? (jlong)PTR(section_t, sec)->size : 0;
}

FN(jboolean, isCode)(JNIEnv *env, jclass cls, jlong sec)
{
    return sec != 0 && (PTR(section_t, sec)->flags & SHF_EXECINSTR);
}

FN(jboolean, isAllocated)(JNIEnv *env, jclass cls, jlong sec)
{
    return sec != 0 && (PTR(section_t, sec)->flags & SHF_ALLOC);
}

FN(jboolean, isData)(JNIEnv *env, jclass cls, jlong sec)
{
    return sec != 0 && (PTR(section_t, sec)->flags & SHF_ALLOC) && !(PTR(section_t, sec)->flags & SHF_EXECINSTR);
}

FN(jlong, getDataPtr)(JNIEnv *env, jclass cls, jlong sec)
{
    return sec != 0 ? HANDLE(PTR(section_t, sec)->data) : 0;
}

/* Copies the section's bytes from byteAddress on, as many as fit, and gives the count. */
FN(jlong, getData)(JNIEnv *env, jclass cls, jlong sec, jlong byteAddress, jbyteArray buffer)
{
    section_t *s = PTR(section_t, sec);
    uint64_t offset, n;
    if (s == NULL || s->data == NULL || buffer == NULL)
        return 0;
    offset = (uint64_t)byteAddress - s->addr;
    if (offset >= s->data_size)
        return 0;
    n = s->data_size - offset;
    if (n > (uint64_t)(*env)->GetArrayLength(env, buffer))
        n = (*env)->GetArrayLength(env, buffer);
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize)n, (const jbyte *)s->data + offset);
    return (jlong)n;
}
