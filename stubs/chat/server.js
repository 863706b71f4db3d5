// Stand-in for the app's chat socket server, written for this project: a socket.io server on
// 127.0.0.1 at <chatPath>/socket.io. Each client names its domain and uuid in the query and joins
// the room of its domain. A run sends a "message" event to the clients of a domain with
//   POST /send?domain=<domain>   (body: the JSON object to send)
// and sees who is connected with GET /clients.
// Usage: node server.js [port] [chatPath]   (port 0: any free port; chatPath defaults to /chat)
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 0);
const chatPath = process.argv[3] || '/chat';
const clients = [];

const httpServer = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.method === 'GET' && url.pathname === '/clients') {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(clients));
  } else if (req.method === 'POST' && url.pathname === '/send') {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      let message;
      try {
        message = JSON.parse(body);
      } catch (e) {
        res.writeHead(400).end('body is no JSON');
        return;
      }
      const domain = url.searchParams.get('domain');
      io.to(domain).emit('message', message);
      res.writeHead(200).end(String(clients.filter((c) => c.domain === domain && c.connected).length));
    });
  } else {
    res.writeHead(404).end();
  }
});

const io = new Server(httpServer, { path: chatPath + '/socket.io' });
io.on('connection', (socket) => {
  const client = { id: socket.id, domain: socket.handshake.query.domain, uuid: socket.handshake.query.uuid, connected: true };
  clients.push(client);
  socket.join(client.domain);
  socket.on('disconnect', () => { client.connected = false; });
});

httpServer.listen(port, '127.0.0.1', () => {
  console.log('ChatServer listening on ' + httpServer.address().port + ' path ' + chatPath + '/socket.io');
});
