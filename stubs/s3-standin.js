// Starts the Amazon S3 stand-in (s3rver) on 127.0.0.1.
// Usage: node s3-standin.js PORT DATA_DIR   (PORT 0 takes a free port)
// Prints "S3 stand-in ready on http://127.0.0.1:PORT" once it accepts requests.
const S3rver = require('s3rver');

const port = Number(process.argv[2] || 4569);
const directory = process.argv[3] || 's3-data';

new S3rver({ address: '127.0.0.1', port, directory, silent: true })
  .run()
  .then(({ address, port }) => console.log(`S3 stand-in ready on http://${address}:${port}`))
  .catch(err => {
    console.error(err);
    process.exit(1);
  });
