/*
 * Stand-in for the local KF8 page renderer webreader.exe, an outside program with no Linux build
 * in the tree. On Linux the previewer runs it as a service: it starts "webreader.exe -port NAME"
 * in lib/touchLibs and reads the port the renderer listens on from the file NAME. This stand-in
 * listens on a free port of this machine and writes it into NAME. It lays out nothing: it keeps
 * the position of the open book, one page a user location (150 positions) within the text length
 * of the book's KF8 part (mobi.h), and answers each /command (reflowable) or /fixed (fixed layout)
 * request of the page with a blank white 24-bit BMP of the width and height asked and the page's
 * elements (reflowable: its start and end in one text element and whether there is a page
 * before and after it; fixed layout: the same as one JSON page). The reply's payload goes into
 * the file the book's path with the reply's suffix names, as the previewer reads it on Linux.
 * Other requests get 404 Not Found. It ends when the previewer closes its input.
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/select.h>
#include <sys/socket.h>
#include <unistd.h>
#include "mobi.h"

#define PAGE_SIZE 150

static char path[4096];
static long length;
static long position;
static long width = 758;
static long height = 1024;
static unsigned replies;

/* Decodes the URL-encoded text in place. */
static void decode(char *text) {
    char *out = text;
    for (; *text != '\0'; text++) {
        unsigned code;
        if (*text == '%' && sscanf(text + 1, "%2x", &code) == 1) {
            *out++ = (char) code;
            text += 2;
        } else {
            *out++ = *text == '+' ? ' ' : *text;
        }
    }
    *out = '\0';
}

/* The text length of the book's KF8 part, or 0. */
static long textLength(const char *book) {
    FILE *file = fopen(book, "rb");
    struct mobi mobi;
    long result = 0;
    if (file != NULL) {
        if (openMobi(file, &mobi) == NULL) {
            result = be32(mobi.kf8 + 4);
        }
        closeMobi(&mobi);
        fclose(file);
    }
    return result;
}

/* Carries out the command with the query's parameters on the kept page. */
static void command(const char *name, char *query) {
    char *pair, *rest = query;
    while ((pair = strtok_r(rest, "&", &rest)) != NULL) {
        char *value = strchr(pair, '=');
        if (value == NULL) {
            continue;
        }
        *value++ = '\0';
        decode(value);
        if (strcmp(pair, "uri") == 0 && strncmp(value, "file://", 7) == 0) {
            snprintf(path, sizeof path, "%s", value + 7);
            length = textLength(path);
            position = 0;
        } else if (strcmp(pair, "position") == 0) {
            /* "go_to_srl" (where reading starts) is the beginning here */
            position = strtol(value, NULL, 10);
        } else if (strcmp(pair, "width") == 0 && atol(value) > 0) {
            width = atol(value);
        } else if (strcmp(pair, "height") == 0 && atol(value) > 0) {
            height = atol(value);
        }
    }
    if (strcmp(name, "next_page") == 0 && position + PAGE_SIZE < length) {
        position += PAGE_SIZE;
    } else if (strcmp(name, "previous_page") == 0) {
        position -= PAGE_SIZE;
    } else if (strcmp(name, "go_to_srl") == 0) {
        position = 0;
    }
    if (position >= length) {
        position = length - 1;
    }
    if (position < 0) {
        position = 0;
    }
    position -= position % PAGE_SIZE;
}

static void reply(int c, const char *text) {
    ssize_t sent = write(c, text, strlen(text));
    (void) sent; /* a previewer that hung up needs no answer */
}

/* Answers the request on the connection. */
static void answer(int c, char *request) {
    char head[1024], elements[512], suffix[32], file[4200], *name, *query, *end;
    int fixed = strncmp(request, "GET /fixed/", 11) == 0;
    const char *kind = fixed ? "FixedLayoutReader" : "WebReader";
    long last, image;
    FILE *out;
    name = request + (fixed ? 11 : 13);
    end = fixed || strncmp(request, "GET /command/", 13) == 0 ? strpbrk(name, " \r\n") : NULL;
    /* no page to answer without a book */
    if (end == NULL || (path[0] == '\0' && strncmp(name, "open_uri", 8) != 0)) {
        reply(c, "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        return;
    }
    *end = '\0';
    query = strchr(name, '?');
    if (query != NULL) {
        *query++ = '\0';
    }
    command(name, query == NULL ? "" : query);
    /* the page's last position */
    last = position + PAGE_SIZE < length ? position + PAGE_SIZE - 1 : (length > 0 ? length - 1 : 0);
    if (fixed) {
        snprintf(elements, sizeof elements, "{\"is_zoomed\":0,\"magnified_vpanel\":\"\",\"pages\":[{\"page_number\":%ld,"
                 "\"previous_page\":%d,\"next_page\":%d,\"start_position\":%ld,\"end_position\":%ld,\"is_dps\":0,"
                 "\"panels\":[],\"links\":[]}]}", position / PAGE_SIZE, position > 0, last + 1 < length, position, last);
    } else {
        /* one text element from the page's start to its end: no word, link or image, horizontal */
        snprintf(elements, sizeof elements, "PrePage %s Next %s\n%ld %ld 0 0 1 1 0    1\n",
                 position > 0 ? "True" : "False", last + 1 < length ? "True" : "False", position, last);
    }
    snprintf(suffix, sizeof suffix, ".page%u", ++replies);
    snprintf(file, sizeof file, "%s%s", path, suffix);
    out = fopen(file, "wb");
    /* the page's elements, then its blank white image */
    image = out == NULL || fputs(elements, out) == EOF ? -1 : writeBmp(out, width, height, 0xffffff);
    if (out == NULL || fclose(out) != 0 || image < 0) {
        reply(c, "HTTP/1.0 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        return;
    }
    snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\n%1$s_Status: OK\r\n%1$s_Element: 0 %2$zu\r\n"
             "%1$s_Image: %2$zu %3$ld\r\n%1$s_RespObj: %4$s\r\n%1$s_Position: %5$ld\r\n"
             "%1$s_NextPosition: %6$ld\r\n%1$s_PrevPosition: %7$ld\r\n"
             "Content-Length: %8$ld\r\nConnection: close\r\n\r\n",
             kind, strlen(elements), image, suffix, position, last + 1 < length ? last + 1 : position,
             position >= PAGE_SIZE ? position - PAGE_SIZE : 0, (long) strlen(elements) + image);
    reply(c, head);
}

int main(int argc, char **argv)
{
    const char *portFile = NULL;
    char tmpFile[4096];
    struct sockaddr_in addr;
    socklen_t len = sizeof addr;
    int i, srv;
    FILE *f;

    for (i = 1; i + 1 < argc; i++) {
        if (strcmp(argv[i], "-port") == 0) {
            portFile = argv[i + 1];
        }
    }
    if (portFile == NULL) {
        fprintf(stderr, "usage: webreader.exe -port FILE\n");
        return 2;
    }
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    srv = socket(AF_INET, SOCK_STREAM, 0);
    if (srv < 0 || bind(srv, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(srv, 8) < 0
            || getsockname(srv, (struct sockaddr *) &addr, &len) < 0) {
        perror("webreader.exe");
        return 1;
    }
    /* written under another name first: the previewer reads the file as soon as it exists */
    snprintf(tmpFile, sizeof tmpFile, "%s.tmp", portFile);
    f = fopen(tmpFile, "w");
    if (f == NULL || fprintf(f, "%d\n", ntohs(addr.sin_port)) < 0 || fclose(f) != 0
            || rename(tmpFile, portFile) != 0) {
        perror(portFile);
        return 1;
    }
    /* the previewer reads this program's output to its end before it waits for it */
    fclose(stdout);
    fclose(stderr);
    for (;;) {
        fd_set fds;
        char buf[16384];
        FD_ZERO(&fds);
        FD_SET(0, &fds);
        FD_SET(srv, &fds);
        if (select(srv + 1, &fds, NULL, NULL, NULL) < 0) {
            return 1;
        }
        if (FD_ISSET(0, &fds) && read(0, buf, sizeof buf) <= 0) {
            return 0;
        }
        if (FD_ISSET(srv, &fds)) {
            int c = accept(srv, NULL, NULL);
            if (c >= 0) {
                /* the request's head, up to its blank line (a bare connect, the previewer's liveness check, sends none) */
                size_t got = 0;
                ssize_t n;
                buf[0] = '\0';
                while (got + 1 < sizeof buf && strstr(buf, "\r\n\r\n") == NULL
                        && (n = read(c, buf + got, sizeof buf - 1 - got)) > 0) {
                    got += n;
                    buf[got] = '\0';
                }
                if (got > 0) {
                    answer(c, buf);
                }
                close(c);
            }
        }
    }
}
