/*
 * Stand-in for the local page renderer webreader.exe, an outside program with no Linux build in
 * the tree. On Linux the previewer runs it as a service: it starts "webreader.exe -port NAME" in
 * lib/touchLibs and reads the port the renderer listens on from the file NAME. This stand-in
 * listens on a free port of this machine, writes that port into NAME, and answers every request
 * with 404 Not Found, as it renders nothing. It ends when the previewer closes its input.
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdio.h>
#include <string.h>
#include <sys/select.h>
#include <sys/socket.h>
#include <unistd.h>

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
        char buf[4096];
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
            const char *reply = "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
            int c = accept(srv, NULL, NULL);
            if (c >= 0) {
                if (read(c, buf, sizeof buf) >= 0 && write(c, reply, strlen(reply)) < 0) {
                    perror("webreader.exe");
                }
                close(c);
            }
        }
    }
}
