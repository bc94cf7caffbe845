#!/usr/bin/env bash
# Stand-in for the outside Ethereum node: installs ganache, runs a local chain on 127.0.0.1:8545
# whose first account (m/44'/60'/0'/0/0 of the mnemonics below) holds 1000 ETH, runs the command
# it is given, and stops the chain.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
(cd "$stubs" && npm ci --no-audit --no-fund --loglevel=error)
"$stubs/node_modules/.bin/ganache" --server.host 127.0.0.1 --server.port 8545 \
    --wallet.mnemonic "test test test test test test test test test test test junk" >/dev/null &
trap "kill $!" EXIT
until (: </dev/tcp/127.0.0.1/8545) 2>/dev/null; do sleep 0.5; done
"$@"
