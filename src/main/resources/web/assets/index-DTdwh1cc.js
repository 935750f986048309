// The link ends in the access code; a trailing "-admin" is not part of it and marks the staff view.
const last = decodeURIComponent(location.pathname.split('/').pop());
const admin = last.endsWith('-admin');
const code = admin ? last.slice(0, -'-admin'.length) : last;

const errorBox = document.getElementById('error');
const ticketsBox = document.getElementById('tickets');

// Every call is a POST to /api with the code and the action's name in "auction".
async function api(auction, fields = {}) {
    const res = await fetch('/api', {
        method: 'POST',
        headers: {'Content-Type': 'application/json'},
        body: JSON.stringify({code, auction, ...fields}),
    });
    const data = await res.json();
    errorBox.textContent = data.success ? '' : data.error;
    return data;
}

// Text is set with textContent only, so what players and staff type is never read as HTML.
function el(tag, text, className) {
    const e = document.createElement(tag);
    if (text !== undefined) e.textContent = text;
    if (className) e.className = className;
    return e;
}

// Times are Unix seconds.
function when(seconds) {
    return new Date(seconds * 1000).toLocaleString();
}

function replyForm(ticket) {
    const form = el('form');
    const message = el('textarea');
    message.placeholder = 'Reply';
    form.append(message);
    const state = el('select');
    if (admin) {
        for (const s of ['open', 'close', 'waiting']) state.append(el('option', s));
        state.value = ticket.state;
        form.append(state);
    }
    form.append(el('button', 'Send'));
    form.onsubmit = async event => {
        event.preventDefault();
        const data = admin
            ? await api('repmsg', {ticketid: ticket.id, states: state.value, message: message.value})
            : await api('usermsg', {ticketid: ticket.id, message: message.value});
        if (data.success) load();
    };
    return form;
}

function showTickets(tickets) {
    ticketsBox.replaceChildren();
    if (tickets.length === 0) ticketsBox.append(el('p', 'No tickets.'));
    for (const ticket of tickets) {
        const box = el('div', undefined, 'ticket');
        box.append(el('h3', ticket.title));
        const meta = [ticket.category, ticket.state, when(ticket.time)];
        if (admin) meta.unshift(ticket.username);
        box.append(el('p', meta.join(' · '), 'meta'));
        // Both sides' messages are shown together, in the order they were written.
        const messages = [
            ...ticket.user_messages.map(m => ({...m, who: admin ? ticket.username : 'You'})),
            ...ticket.admin_messages.map(m => ({...m, who: 'Staff', className: 'staff'})),
        ].sort((a, b) => a.time - b.time);
        for (const m of messages) {
            const p = el('p', undefined, m.className);
            p.append(el('b', m.who + ' (' + when(m.time) + '): '), m.text);
            box.append(p);
        }
        box.append(replyForm(ticket));
        ticketsBox.append(box);
    }
}

async function load() {
    const data = await api(admin ? 'gettickets' : 'getmytickets');
    if (data.success) showTickets(data.tickets);
}

if (admin) {
    document.getElementById('heading').textContent = 'Tickets';
} else {
    const form = document.getElementById('create');
    form.hidden = false;
    api('getcategories').then(data => {
        for (const c of data.categories || []) document.getElementById('categories').append(el('option', c));
    });
    form.onsubmit = async event => {
        event.preventDefault();
        const fields = form.elements;
        const data = await api('createticket', {
            title: fields.title.value,
            description: fields.description.value,
            categories: fields.categories.value,
        });
        if (data.success) {
            form.reset();
            load();
        }
    };
}
load();
